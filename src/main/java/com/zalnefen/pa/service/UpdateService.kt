/*
 * Downloads an APK with the system DownloadManager and opens the package installer on the file
 * once the download completes. onStartCommand picks the URL from the "type" extra, and
 * initDownManager queues the request and registers the inner receiver. That receiver broadcasts
 * ACTION_INSTALL_COMPLETE, launches the installer and stops the service. onDestroy unregisters the
 * receiver only when one is set, which is why a failed setup clears it.
 */
package com.zalnefen.pa.service

import android.app.DownloadManager
import android.app.Service
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.os.IBinder
import android.util.Log
import com.zalnefen.pa.Config
import com.zalnefen.pa.util.Update

class UpdateService : Service() {

    companion object {
        /**
         * Broadcast when the update flow ends, either after a finished download or after a failed
         * setup.
         */
        val ACTION_INSTALL_COMPLETE = "ACTION_INSTALL_COMPLETE"
    }

    /**
     * Shared with the receiver, which needs the same manager to turn the finished download's id
     * into a file.
     */
    internal var manager: DownloadManager? = null
    internal var receiver: DownloadCompleteReceiver? = null

    private fun initDownManager(url: String) {
        Log.i("jacky", "init download manager, url: " + url)

        manager = getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
        receiver = DownloadCompleteReceiver()
        //设置下载地址

        val uri = Uri.parse(url)
        val down = DownloadManager.Request(uri)

        //设置允许使用的网络类型，这里是移动网络和wifi都可以

        down.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_MOBILE or DownloadManager.Request.NETWORK_WIFI)

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            //  下载进行中在通知栏显示
            down.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE)
        }

        //在系统下载列表中可见
        down.setVisibleInDownloadsUi(true)
        //sdcard的目录下的下载路径
        val apkName = uri.lastPathSegment
        // The file lands in the app's external-files Downloads folder, named after the URL's last
        // path segment, so a URL ending in /pa.apk saves pa.apk.
        down.setDestinationInExternalFilesDir(this, Environment.DIRECTORY_DOWNLOADS, apkName)

        // Queuing hands the download to the system service, and the receiver registered right
        // after waits for its completion broadcast.
        manager!!.enqueue(down)//将下载请求放入队列

        //注册下载广播

        registerReceiver(receiver, IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE))
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // A sticky restart after the process was killed brings no intent, so no download is asked for.
        val type: String? = intent?.extras?.get("type") as String?
        if (type == null) {
            stopSelf(startId)
            return START_NOT_STICKY
        }

        // The default is pa.apk on the download host. Type "dtt" switches to dtt.apk, and any
        // other type uses the URL stored by Update unless that is empty. For example, type "x"
        // with an empty stored URL downloads pa.apk.
        var url = "https://" + Config.HOST_DL + "/pa.apk"
        when (type) {
            "dtt" -> url = "https://" + Config.HOST_DL + "/dtt.apk"
            else -> {
                val downloadUrl = Update.getUrl(applicationContext)
                if (downloadUrl != "") {
                    url = downloadUrl
                }
            }
        }

        Log.i("jacky", "service start")

        try {
            //实例化
            initDownManager(url)
        } catch (e: Exception) {
            Log.e("jacky", "service start error " + e.message)
            // No download was queued: its receiver is not registered, and the update has ended.
            receiver = null
            sendBroadcast(Intent(ACTION_INSTALL_COMPLETE))
            stopSelf(startId)
        }


        return super.onStartCommand(intent, flags, startId)
    }

    override fun onBind(intent: Intent): IBinder? {
        return null
    }

    //广播监听下载完成

    internal inner class DownloadCompleteReceiver : BroadcastReceiver() {

        override fun onReceive(context: Context, intent: Intent) {
            Log.i("jacky", "receive complete")
            sendBroadcast(Intent(ACTION_INSTALL_COMPLETE))
            if (DownloadManager.ACTION_DOWNLOAD_COMPLETE == intent.action) {
                //下载的id

                val downId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1)

                Log.d("jacky", "id=" + downId)

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {

                    val uri = manager!!.getUriForDownloadedFile(downId)
                    Log.d("jacky", "uri=" + uri)

                    // A failed or cancelled download has no file to install.
                    if (uri != null) installApkNew(uri)
                }
                //停止服务并关闭广播
                this@UpdateService.stopSelf()
            }

        }

        //安装新版本的apk

        protected fun installApkNew(uri: Uri) {
            val intent = Intent()
            //执行动作

            intent.action = Intent.ACTION_VIEW

            // The installer is started by a Service rather than an Activity, so the intent needs a
            // task of its own.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            intent.setDataAndType(uri, "application/vnd.android.package-archive")

            // If no installer can handle the intent, the error is only logged, and onReceive still
            // stops the service afterwards.
            try {
                this@UpdateService.startActivity(intent)
            } catch (e: Exception) {
                e.printStackTrace()
            }

        }

    }

    override fun onDestroy() {
        // Setup that failed never registered the receiver, and unregistering an unregistered
        // receiver throws IllegalArgumentException.
        if (receiver != null)
            this.unregisterReceiver(receiver);
        super.onDestroy();
    }
}
