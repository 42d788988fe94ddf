/*
 * Fetches app info from the host named in Config and caches the download URL and the version code
 * in the private "app" preferences file. getUrl and getVersionCode read these values back,
 * returning an empty string and 0 until a refresh has stored them.
 */
package com.zalnefen.pa.util

import android.content.Context
import com.zalnefen.pa.Config
import com.github.kittinunf.fuel.Fuel
import com.github.kittinunf.fuel.json.responseJson

object Update {
    fun refresh(context: Context, callback: (()->Unit)) {
        Fuel.get("https://${Config.HOST_PA}/api/app-info").responseJson { _, _, result ->
            val (json, _) = result
            if (json != null) {
                val obj = json.obj()
                // isNull is true for a missing key as well as for a JSON null, so in either case
                // the previously stored value stays in place.
                if (!obj.isNull("download_url")) {
                    val url = obj.optString("download_url", null)
                    setUrl(context, url)
                }

                if (!obj.isNull("version_code")) {
                    val version = obj.optInt("version_code",0)
                    setVersionCode(context, version)
                }

                // Runs only after an answer was parsed; when the request fails, callback is never
                // invoked and the caller gets no signal.
                callback()
            }
        }
    }

    fun setUrl(context: Context, url: String) {
        val sp = context.getSharedPreferences("app", Context.MODE_PRIVATE)
        val editor = sp.edit()
        editor.putString("download_url", url)
        editor.commit()

    }

    fun getUrl(context: Context): String {
        val sp = context.getSharedPreferences("app", Context.MODE_PRIVATE)
        return sp.getString("download_url", "")
    }

    fun setVersionCode(context: Context, code: Int) {
        val sp = context.getSharedPreferences("app", Context.MODE_PRIVATE)
        val editor = sp.edit()
        editor.putInt("version_code", code)
        editor.commit()
    }

    fun getVersionCode(context: Context): Int {
        val sp = context.getSharedPreferences("app", Context.MODE_PRIVATE)
        return sp.getInt("version_code", 0)
    }
}
