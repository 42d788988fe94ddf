/*
 * Handles push callbacks from the push SDK. A message payload is decoded as UTF-8 JSON, and when
 * it carries a non-empty article_id, the article screen is opened for that id. The other callbacks
 * only log the client id or do nothing.
 */
package com.zalnefen.pa.service

import android.content.Context
import android.content.Intent
import android.util.Log
import com.beust.klaxon.JsonObject
import com.beust.klaxon.Parser
import com.zalnefen.pa.ArticleDetail
import com.igexin.sdk.GTIntentService
import com.igexin.sdk.message.GTCmdMessage
import com.igexin.sdk.message.GTTransmitMessage
import java.nio.charset.Charset

class PushIntentService : GTIntentService() {

    override fun onReceiveClientId(context: Context, clientid: String) {
        Log.e("GTIntentService", "onReceiveClientId -> " + "clientid = " + clientid)
    }

    override fun onReceiveMessageData(context: Context, msg: GTTransmitMessage) {
        val payload = msg.payload
        val str = String(payload, Charset.forName("UTF-8"))
        val parser = Parser()
        val stringBuilder = StringBuilder(str)
        // The cast assumes the payload's top level is a JSON object; any other shape throws here.
        val o : JsonObject = parser.parse(stringBuilder) as JsonObject

        val articleId = o.string("article_id")

        if (articleId != null && articleId != "") {
            val intent = Intent(context, ArticleDetail::class.java)
            // The article id is handed over under the extra key feedId.
            intent.putExtra("feedId", articleId)
            // started from a service, so the activity needs its own task
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            startActivity(intent)
        }
    }

    override fun onReceiveOnlineState(context: Context, online: Boolean) {}

    override fun onReceiveCommandResult(context: Context, cmdMessage: GTCmdMessage) {}

    override fun onReceiveServicePid(context: Context, pid: Int) {}
}
