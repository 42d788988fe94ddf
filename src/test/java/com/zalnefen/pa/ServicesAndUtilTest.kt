/*
 * Tests the push intent service, the stored update info, Util's money and pattern helpers and the
 * dummy content list, each against Robolectric's application.
 */
package com.zalnefen.pa

import android.content.Intent
import com.igexin.sdk.message.GTTransmitMessage
import com.zalnefen.pa.dummy.DummyContent
import com.zalnefen.pa.service.PushIntentService
import com.zalnefen.pa.util.Update
import com.zalnefen.pa.util.Util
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

@RunWith(RobolectricTestRunner::class)
class ServicesAndUtilTest {
    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun pushWithAnArticleIdOpensItInANewTask() {
        val service = Robolectric.buildService(PushIntentService::class.java).create().get()
        service.onReceiveMessageData(app, GTTransmitMessage("""{"article_id": "42"}""".toByteArray()))
        val started = shadowOf(service).nextStartedActivity
        assertEquals(ArticleDetail::class.java.name, started.component!!.className)
        assertEquals("42", started.getStringExtra("feedId"))
        // A service has no activity task of its own, so Android needs FLAG_ACTIVITY_NEW_TASK to
        // start an activity from it.
        assertTrue(started.flags and Intent.FLAG_ACTIVITY_NEW_TASK != 0)

        // An empty article_id and a missing one both start nothing.
        for (payload in listOf("""{"article_id": ""}""", """{"title": "no id"}""")) {
            service.onReceiveMessageData(app, GTTransmitMessage(payload.toByteArray()))
            assertNull(shadowOf(service).nextStartedActivity)
        }
    }

    @Test
    fun updateRefreshStoresTheAppInfo() {
        var called = false
        // The callback marks when the info is in; only after that are the url and version code 35
        // read.
        Update.refresh(app) { called = true }
        waitUntil("the app info") { called }
        assertEquals("https://dl.example/pa-2.4.0.apk", Update.getUrl(app))
        assertEquals(35, Update.getVersionCode(app))
    }

    @Test
    fun stringFromCentPadsTheCents() {
        // Cents become an amount with exactly two decimals: 1205 gives 12.05, 7 gives 0.07 and 300
        // gives 3.00.
        assertEquals("12.05", Util.stringFromCent(1205))
        assertEquals("0.07", Util.stringFromCent(7))
        assertEquals("3.00", Util.stringFromCent(300))
    }

    @Test
    fun phoneAndEmailPatterns() {
        assertTrue(Util.isPhoneValid("13800138000"))
        assertTrue(Util.isPhoneValid("17712345678"))
        // A second digit of 2 is refused, and so is a number of ten digits.
        assertFalse(Util.isPhoneValid("12800138000"))
        assertFalse(Util.isPhoneValid("1380013800"))
        assertTrue(Util.isEmailValid("reader.one@news-mail.example"))
        // An address needs a domain after the @ and may contain no spaces.
        assertFalse(Util.isEmailValid("reader@"))
        assertFalse(Util.isEmailValid("reader one@news.example"))
    }

    @Test
    fun dummyContentHas25ItemsWithDetails() {
        assertEquals(25, DummyContent.ITEMS.size)
        val third = DummyContent.ITEM_MAP.getValue("3")
        assertEquals("Item 3", third.toString())
        // The details are a heading line followed by three copies of the extra line, for item 3.
        assertEquals("Details about Item: 3" + "\nMore details information here.".repeat(3), third.details)
    }
}
