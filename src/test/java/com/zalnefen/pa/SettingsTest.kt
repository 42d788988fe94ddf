/*
 * Robolectric tests of the settings screen's update row and share dialog, and of UpdateService,
 * which downloads through DownloadManager and, on the completion broadcast, opens the installer if
 * the download succeeded. The installed build reads "2.3.3", and the row starts an update only
 * when the stored version code is above 34. settings waits until the app info with version code 35
 * is stored, so each test acts on known data. DownloadManager's shadow is used to read the
 * requests UpdateService enqueues and to set their outcome.
 */
package com.zalnefen.pa

import android.app.DownloadManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import com.zalnefen.pa.service.UpdateService
import com.zalnefen.pa.util.Update
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class SettingsTest {
    private val app = RuntimeEnvironment.getApplication()

    private fun settings(): SettingActivity {
        val activity = Robolectric.buildActivity(SettingActivity::class.java).setup().get()
        // Creating the screen leads to the app info being fetched. The row's behaviour depends on
        // it, so nothing is clicked before it arrives.
        waitUntil("the app info") { Update.getVersionCode(app) == 35 }
        return activity
    }

    /**
     * A getter, so each use takes the shadow of the system DownloadManager afresh.
     */
    private val downloads get() = shadowOf(app.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager)

    /** Starts UpdateService for a [type] download and gives the service and the download's id. */
    private fun startDownload(type: String): Pair<UpdateService, Long> {
        val service = Robolectric.buildService(UpdateService::class.java, Intent().putExtra("type", type)).create().startCommand(0, 1).get()
        // Relies on download ids counting up from 0 in enqueue order, so the one just made is
        // requestCount − 1.
        return service to downloads.requestCount - 1L
    }

    private fun download(type: String): DownloadManager.Request = downloads.getRequest(startDownload(type).second)

    @Test
    fun settingsStoreTheAppInfoAndStartTheUpdateAboveVersion34() {
        val activity = settings()
        assertEquals("2.3.3", activity.findViewById<TextView>(R.id.app_version).text)
        assertEquals("https://dl.example/pa-2.4.0.apk", Update.getUrl(app))
        val row = activity.findViewById<LinearLayout>(R.id.update_app)
        val progress = activity.findViewById<ProgressBar>(R.id.update_progress)
        val caret = activity.findViewById<ImageView>(R.id.update_caret)

        row.performClick()
        // With 35 stored, a tap shows the progress bar, hides the caret and disables the row until
        // the service reports back.
        assertEquals(View.VISIBLE, progress.visibility)
        assertEquals(View.GONE, caret.visibility)
        assertFalse(row.isEnabled)
        waitUntil("UpdateService") { shadowOf(app).peekNextStartedService() != null }
        val service = shadowOf(app).nextStartedService
        assertEquals(UpdateService::class.java.name, service.component!!.className)
        assertEquals("pa", service.getStringExtra("type"))

        // UpdateService's completion broadcast is what restores the row.
        activity.sendBroadcast(Intent(UpdateService.ACTION_INSTALL_COMPLETE))
        waitUntil("the row restored") { row.isEnabled }
        assertEquals(View.GONE, progress.visibility)
        assertEquals(View.VISIBLE, caret.visibility)
    }

    @Test
    fun updateAtVersion34OnlySaysItIsTheLatest() {
        val activity = settings()
        // Lowering the stored code to 34 makes the same tap only show a toast; the row stays
        // enabled and no service starts.
        Update.setVersionCode(app, 34)
        activity.findViewById<LinearLayout>(R.id.update_app).performClick()
        assertEquals("已是最新版本！", ShadowToast.getTextOfLatestToast())
        assertTrue(activity.findViewById<LinearLayout>(R.id.update_app).isEnabled)
        idleAWhile()
        assertNull(shadowOf(app).peekNextStartedService())
    }

    @Test
    fun updateServiceChoosesTheDownloadUrl() {
        // With no url stored, "pa" downloads from HOST_DL. A stored url then takes over for "pa",
        // while "dtt" keeps its HOST_DL address.
        assertEquals("https://${Config.HOST_DL}/pa.apk", shadowOf(download("pa")).uri.toString())
        Update.setUrl(app, "https://dl.example/pa-2.4.0.apk")
        assertEquals("https://dl.example/pa-2.4.0.apk", shadowOf(download("pa")).uri.toString())
        assertEquals("https://${Config.HOST_DL}/dtt.apk", shadowOf(download("dtt")).uri.toString())
    }

    /** Starts a "pa" download, ends it with [status] and gives the service and the download's id. */
    private fun endDownload(status: Int): Pair<UpdateService, Long> {
        val (service, id) = startDownload("pa")
        // The status is set before the completion broadcast, because the service reads it when the
        // broadcast arrives.
        shadowOf(downloads.getRequest(id)).status = status

        app.sendBroadcast(Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id))
        idleAWhile()
        // Success and failure alike end in ACTION_INSTALL_COMPLETE.
        assertTrue(shadowOf(app).broadcastIntents.any { it.action == UpdateService.ACTION_INSTALL_COMPLETE })
        return service to id
    }

    @Test
    fun finishedDownloadOpensTheInstallerAndStopsTheService() {
        val (service, id) = endDownload(DownloadManager.STATUS_SUCCESSFUL)
        val installer = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, installer.action)
        assertEquals("application/vnd.android.package-archive", installer.type)
        // The address handed to the installer ends with the download id.
        assertTrue(installer.data.toString().endsWith("/$id"))
        assertTrue(shadowOf(service).isStoppedBySelf)
    }

    @Test
    fun failedDownloadOpensNoInstallerAndARestartWithoutIntentStops() {
        val (service, _) = endDownload(DownloadManager.STATUS_FAILED)
        assertNull(shadowOf(app).nextStartedActivity)
        assertTrue(shadowOf(service).isStoppedBySelf)

        // a sticky restart after the process was killed hands in no intent
        val restarted = Robolectric.buildService(UpdateService::class.java).create().get()
        // A null intent gets START_NOT_STICKY back, so the system won't restart the service again,
        // and the service stops itself.
        assertEquals(Service.START_NOT_STICKY, restarted.onStartCommand(null, 0, 2))
        assertTrue(shadowOf(restarted).isStoppedBySelf)
    }

    @Test
    fun shareOffersThePlatformsAndSendsTheChosenOnesText() {
        val activity = settings()
        val title = activity.getString(R.string.app_name)
        val text = "蓬安头条APP，关心家乡大小事"
        val link = "http://${Config.HOST_DL}/pengan.html"
        fun share(platform: String): Intent {
            activity.findViewById<LinearLayout>(R.id.share_app).performClick()
            val dialog = shadowOf(ShadowAlertDialog.getLatestAlertDialog())
            // Items are picked by label, so the order of the platforms in the dialog doesn't
            // matter.
            dialog.clickOnItem(dialog.items.indexOfFirst { it == platform })
            val chooser = shadowOf(activity).nextStartedActivity
            assertEquals(Intent.ACTION_CHOOSER, chooser.action)
            return chooser.getParcelableExtra(Intent.EXTRA_INTENT)!!
        }

        val weibo = share("SinaWeibo")
        assertEquals("$title - $text", weibo.getStringExtra(Intent.EXTRA_SUBJECT))
        // SinaWeibo puts the link on its own line after the subject.
        assertEquals("$title - $text\n$link", weibo.getStringExtra(Intent.EXTRA_TEXT))
        val qq = share("QQ")
        // QQ's text already ends in the link, and the link follows once more on a new line; no
        // image is attached.
        assertEquals("$title - $text $link\n$link", qq.getStringExtra(Intent.EXTRA_TEXT))
        assertNull(qq.extras!!.get(Intent.EXTRA_STREAM))
        val wechat = share("Wechat")
        assertEquals(title, wechat.getStringExtra(Intent.EXTRA_SUBJECT))
        // Wechat gets the plain app name as its subject and the icon address from HOST_PA as its
        // stream extra.
        assertEquals("http://${Config.HOST_PA}/static/img/pa-icon.png", wechat.extras!!.get(Intent.EXTRA_STREAM).toString())
    }
}
