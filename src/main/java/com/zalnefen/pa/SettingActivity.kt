/*
 * Drives a settings screen with three actions. Pulling to refresh fetches update info through
 * Update.refresh, one row starts an update through UpdateService, and another opens a OnekeyShare
 * share sheet. The update path disables its row, starts the service and registers an
 * InstallCompleteReceiver, and the row comes back only when the install-complete broadcast
 * arrives. installCompleteReceiver is the state shared by update, the receiver and onDestroy:
 * whichever unregisters the receiver first clears or skips the field, so it is never unregistered
 * twice.
 */
package com.zalnefen.pa

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.support.v4.widget.SwipeRefreshLayout
import android.util.Log
import android.view.MenuItem
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import cn.sharesdk.framework.Platform
import cn.sharesdk.onekeyshare.OnekeyShare
import cn.sharesdk.onekeyshare.ShareContentCustomizeCallback
import com.zalnefen.pa.service.UpdateService
import com.zalnefen.pa.util.Update

class SettingActivity : NoActionBarBaseActivity() {
    private var installCompleteReceiver: InstallCompleteReceiver? = null

    /**
     * The up button finishes the screen, and the item still goes to the superclass.
     */
    override fun onOptionsItemSelected(item: MenuItem?): Boolean {

        if (item?.itemId == android.R.id.home) {
            finish()
        }

        return super.onOptionsItemSelected(item)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_setting)

        initActionBar()

        findViewById<TextView>(R.id.app_version).text = "2.3.3"

        // A pull gesture refetches the update info, and refreshInfo's callback turns the spinner
        // off again.
        findViewById<SwipeRefreshLayout>(R.id.swiperefresh).setOnRefreshListener(object : SwipeRefreshLayout.OnRefreshListener{
            override fun onRefresh() {
                refreshInfo()
            }

        })

        // An update starts only when Update.getVersionCode reports a value greater than the 34
        // held here; otherwise a toast is shown. Disabling the row keeps further taps from calling
        // update() and registering another receiver until the install-complete broadcast
        // re-enables it.
        findViewById<LinearLayout>(R.id.update_app).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                val versionCode = 34
                if (Update.getVersionCode(applicationContext) > versionCode) {
                    findViewById<ImageView>(R.id.update_caret).visibility = View.GONE;
                    findViewById<ProgressBar>(R.id.update_progress).visibility = View.VISIBLE;
                    findViewById<LinearLayout>(R.id.update_app).isEnabled = false

                    update()
                } else {
                    Toast.makeText(this@SettingActivity, "已是最新版本！", Toast.LENGTH_SHORT).show()
                }
            }
        })

        findViewById<LinearLayout>(R.id.share_app).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                showShare()
            }

        })

        // Update info is also fetched once when the screen opens, without a swipe gesture.
        refreshInfo()
    }

    private fun refreshInfo() {
        // The lambda handed to Update.refresh only clears the swipe-refresh spinner.
        Update.refresh(applicationContext, { findViewById<SwipeRefreshLayout>(R.id.swiperefresh).isRefreshing = false })
    }

    private fun update() {
        // The service is started from a separate thread with the extra "type" set to "pa".
        val updateThread = Thread(object : Runnable {
            override fun run() {
                val intent = Intent(this@SettingActivity, UpdateService::class.java)
                intent.putExtra("type", "pa")
                startService(intent)
            }
        })

        updateThread.start()

        val intentFilter = IntentFilter(UpdateService.ACTION_INSTALL_COMPLETE)
        // This receiver restores the caret, hides the progress bar, re-enables the row and
        // unregisters itself when ACTION_INSTALL_COMPLETE arrives. If the screen is destroyed
        // first, onDestroy unregisters it.
        installCompleteReceiver = InstallCompleteReceiver()
        registerReceiver(installCompleteReceiver, intentFilter)
    }

    /**
     * Unregisters only if the receiver is still registered. The receiver nulls the field after
     * unregistering itself, which keeps this line from unregistering it a second time.
     */
    override fun onDestroy() {
        installCompleteReceiver?.let { unregisterReceiver(it) }
        super.onDestroy()
    }

    /**
     * Declared inner so it can reach the activity's views and reset its installCompleteReceiver
     * field.
     */
    inner class InstallCompleteReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            Log.d("devlog", "install complete");
            if (intent.action == UpdateService.ACTION_INSTALL_COMPLETE) {
                Log.i("devlog", "install complete really");
                findViewById<ProgressBar>(R.id.update_progress).visibility = View.GONE;
                findViewById<ImageView>(R.id.update_caret).visibility = View.VISIBLE;
                findViewById<LinearLayout>(R.id.update_app).isEnabled = true
                unregisterReceiver(this)
                installCompleteReceiver = null
            }
        }
    }

    /**
     * Builds a share sheet whose title link, url and site url all use the same address built from
     * Config.HOST_DL, with an icon served from Config.HOST_PA.
     */
    private fun showShare() {
        val oks = OnekeyShare()
        //关闭sso授权
        oks.disableSSOWhenAuthorize()

        // title标题
        val title = getString(R.string.app_name)
        // titleUrl是标题的网络链接
        val titleUrl = "http://" + Config.HOST_DL + "/pengan.html"
        val content = getString(R.string.app_name)
        // text是分享文本
        val text = "蓬安头条APP，关心家乡大小事"
        oks.setTitle(title)
        oks.setTitleUrl(titleUrl) // 标题的超链接
        oks.setText(text)
        oks.setImageUrl("http://" + Config.HOST_PA + "/static/img/pa-icon.png")
        oks.setUrl(titleUrl)
        // site是分享此内容的网站名称
        oks.setSite(content)
        // siteUrl是分享此内容的网站地址
        oks.setSiteUrl(titleUrl)

        // Per-platform changes applied once the user picks a target: SinaWeibo gets title and text
        // joined with " - " as both its title and text, and QQ gets the link appended to its text
        // plus a replaced image URL. Every other platform keeps the values set above.
        oks.setShareContentCustomizeCallback(object : ShareContentCustomizeCallback {
            override fun onShare(platform: Platform, paramsToShare: Platform.ShareParams) {
                Log.i("share", "share platform name: " + platform.name)
                when (platform.name) {
                    "SinaWeibo" -> {
                            paramsToShare.setTitle(title + " - " + text)
                            paramsToShare.setText(title + " - " + text)
                    }
                    "QQ" -> {
                        paramsToShare.setText(title + " - " + text + " " + titleUrl)
                        paramsToShare.setImageUrl("")
                    }
                    else -> {}
                }
            }

        })


        // The activity is passed as the context the share sheet is shown in.
        oks.show(this)
    }
}
