/*
 * Robolectric tests of the home screen that MainActivity builds: the channel tabs, the pager's
 * news and video lists with their ads and paging, pull-to-refresh, and the article, video and
 * navigation screens that the lists and the bar open. JUnit makes a new instance for each test, so
 * the field initialisers launch a fresh MainActivity every time. page finds a channel's fragment
 * by the tag FragmentPagerAdapter gives it, loadedList waits until its list holds the expected
 * rows, and item reads a row's JSON. Row counts include ad rows, so a first page of ten feeds and
 * one ad counts eleven.
 */
package com.zalnefen.pa

import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.SystemClock
import android.support.v4.content.ContextCompat
import android.support.v4.view.ViewPager
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.HorizontalScrollView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView
import android.widget.VideoView
import com.zalnefen.pa.const_.FeedItemType
import com.scwang.smartrefresh.layout.SmartRefreshLayout
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowVideoView

@RunWith(RobolectricTestRunner::class)
class HomeTest {
    private val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    private val pager = activity.findViewById<ViewPager>(R.id.pager)
    private val tabs = activity.findViewById<LinearLayout>(R.id.channel_list)

    private fun page(position: Int): View {
        val home = activity.supportFragmentManager.findFragmentById(R.id.content) as PagerFragment
        var view: View? = null
        waitUntil("page $position") {
            // FragmentPagerAdapter tags each page "android:switcher:" + pager id + ":" + position.
            // The view stays null until the pager has created that page, hence the wait.
            view = home.childFragmentManager.findFragmentByTag("android:switcher:${R.id.pager}:$position")?.view
            view != null
        }
        return view!!
    }

    private fun loadedList(position: Int, rows: Int): ListView {
        val list = page(position).findViewById<ListView>(R.id.feed_list)
        waitUntil("$rows rows on page $position") { list.adapter.count == rows }
        return list
    }

    private fun item(list: ListView, row: Int) = list.adapter.getItem(row) as JSONObject

    private fun scrollToEnd(list: ListView) {
        // Jumping to the top first makes the jump to the last row a real move, so the list reacts
        // to it even when it already sat at the end.
        list.setSelection(0)
        idleAWhile()
        list.setSelection(list.adapter.count - 1)
    }

    @Test
    fun launchShowsTabsAndFirstChannelFeed() {
        assertEquals(Config.channelNames, (0 until tabs.childCount).map { (tabs.getChildAt(it) as TextView).text.toString() })
        assertTrue(activity.findViewById<TextView>(R.id.navigation_home).isSelected)
        assertFalse(activity.findViewById<TextView>(R.id.navigation_setting).isSelected)
        val list = loadedList(0, 11)
        // What the home screen shows, for the README's start command.
        println("tabs: " + Config.channelNames.joinToString(" | "))
        for (row in 0 until list.adapter.count) println("row $row: " + item(list, row).optString("title", "[ad]"))
        assertEquals(101, item(list, 0).getInt("id"))
    }

    @Test
    fun tappingATabOrSwipingShowsThatChannelAndColoursOnlyItsTab() {
        val primary = ContextCompat.getColor(activity, R.color.colorPrimary)
        fun colours() = (0 until tabs.childCount).map { (tabs.getChildAt(it) as TextView).currentTextColor }
        val strip = activity.findViewById<HorizontalScrollView>(R.id.channel_list_container)
        // The scroll checks below only mean something when the tabs overflow their strip.
        assertTrue("the tabs are wider than the screen", tabs.width > strip.width)

        tabs.getChildAt(4).performClick()
        assertEquals(4, pager.currentItem)
        // Tab 4 is the last tab: it alone takes the primary colour, and the four others show
        // #888888.
        assertEquals(List(4) { Color.parseColor("#888888") } + primary, colours())
        // The strip's furthest scroll position is the tabs' width minus its own.
        waitUntil("the strip scrolls toward the last tab") { strip.scrollX == tabs.width - strip.width }

        // Swiping recolours the tabs just as a tap does, leaving exactly one tab in the primary
        // colour.
        pager.setCurrentItem(0, true)
        assertEquals(primary, colours()[0])
        assertEquals(1, colours().count { it == primary })
        waitUntil("the strip scrolls back") { strip.scrollX == 0 }
    }

    @Test
    fun newsFeedShowsRowsByImageCountWithAnAdBeforeTheLastAndPages() {
        val list = loadedList(0, 11)
        // The first three rows' view types follow their image counts.
        assertEquals(listOf(FeedItemType.NO_IMAGE, FeedItemType.SINGLE_IMAGE, FeedItemType.THREE_IMAGE).map { it.value },
                (0..2).map { list.adapter.getItemViewType(it) })
        // On the first page the ad sits at index 9, just before the last feed, which is id 110 at
        // index 10.
        assertEquals(FeedItemType.AD.value, list.adapter.getItemViewType(9))
        assertEquals(110, item(list, 10).getInt("id"))
        val adRow = list.adapter.getView(9, null, list) as ViewGroup
        assertEquals(1, adRow.findViewById<ViewGroup>(R.id.qqnad).childCount)
        val threeImages = list.adapter.getView(2, null, list)
        assertEquals("本地高中举办科技创新大赛", threeImages.findViewById<TextView>(R.id.feed_title).text)

        scrollToEnd(list)
        // Page 2 adds six rows (17 − 11), starting at id 111, with its ad at index 15, again just
        // before the last row at 16.
        waitUntil("page 2 appended") { list.adapter.count == 17 }
        assertEquals(111, item(list, 11).getInt("id"))
        assertEquals("ad", item(list, 15).getString("type"))
        // page 3 is empty: the list stays as it was
        scrollToEnd(list)
        idleAWhile()
        assertEquals(17, list.adapter.count)

        // a pull down at the top refreshes: page 1 replaces the list
        val refresh = page(0).findViewById<SmartRefreshLayout>(R.id.swipyrefreshlayout)
        list.setSelection(0)
        idleAWhile()
        val now = SystemClock.uptimeMillis()
        // A drag at x 50 from y 10 down to 200, with all events sharing one timestamp, pulls the
        // list down from the top.
        for ((action, y) in listOf(MotionEvent.ACTION_DOWN to 10f, MotionEvent.ACTION_MOVE to 200f, MotionEvent.ACTION_UP to 200f)) {
            refresh.dispatchTouchEvent(MotionEvent.obtain(now, now, action, 50f, y, 0))
        }
        // The list is back to 11 rows: the refreshed first page replaces the 17 rows rather than
        // being appended to them.
        waitUntil("the refresh") { list.adapter.count == 11 }
    }

    @Test
    fun dttCategoryComesFromTheDttHost() {
        pager.currentItem = 3
        val list = loadedList(3, 11)
        // The dtt channel's image addresses point at HOST_DTT, as its articles do.
        assertEquals("http://${Config.HOST_DTT}/static/img/302-0.png", item(list, 1).getJSONArray("images").getString(0))
    }

    @Test
    fun tappingAFeedRowOpensItsArticle() {
        val list = loadedList(0, 11)
        list.performItemClick(list.adapter.getView(1, null, list), 1, 1)
        val started = shadowOf(activity).nextStartedActivity
        assertEquals(ArticleDetail::class.java.name, started.component!!.className)
        // Row 1 is feed 102: its id goes as the String "102", and cateId carries channel 0's
        // category, "1" in Config.channelCates.
        assertEquals("102", started.extras!!.get("feedId"))
        assertEquals("1", started.getStringExtra("cateId"))
        // ad rows open nothing
        list.performItemClick(list.adapter.getView(9, null, list), 9, 9)
        assertEquals(null, shadowOf(activity).nextStartedActivity)
    }

    @Test
    fun articleDetailLoadsTheArticleForAStringOrAnIntId() {
        fun loaded(intent: Intent): String {
            val article = Robolectric.buildActivity(ArticleDetail::class.java, intent).setup().get()
            return shadowOf(article.findViewById<WebView>(R.id.article_web)).lastLoadedUrl
        }
        val intent = Intent(activity, ArticleDetail::class.java)
        // A String id with cateId "dtt" loads from HOST_DTT. An Int id with no cateId falls back
        // to "" and so to HOST_PA. Both forms put the same digits into the address.
        assertEquals("http://${Config.HOST_DTT}/feeds/301", loaded(Intent(intent).putExtra("feedId", "301").putExtra("cateId", "dtt")))
        assertEquals("http://${Config.HOST_PA}/feeds/104", loaded(Intent(intent).putExtra("feedId", 104)))
    }

    @Test
    fun videoChannelLoadsABatchWithAdsAndShowsAnInterstitial() {
        pager.currentItem = 4
        val list = loadedList(4, 11)
        // Opening the video channel shows the interstitial as a dialog.
        assertTrue(ShadowDialog.getLatestDialog().isShowing)
        val first = item(list, 0).getString("title").substringAfter("#").toInt()
        // Videos are numbered after the "#" in their titles, and the first of a batch is one of 1,
        // 101, 201 … 601.
        assertTrue("random start page", (first - 1) % 100 == 0 && first <= 601)
        assertEquals((first until first + 10).toList(), (0..9).map { item(list, it).getString("title").substringAfter("#").toInt() })
        // Ten consecutive numbers, then the ad as row 10, for eleven rows in all.
        assertEquals("ad", item(list, 10).getString("type"))
        assertEquals(1, (list.adapter.getView(10, null, list) as ViewGroup).childCount)

        scrollToEnd(list)
        waitUntil("the next batch") { list.adapter.count == 22 }
        // The next batch carries on from first + 10 rather than starting at a new random point,
        // and it ends in its own ad at index 21.
        assertEquals("#${first + 10}", "#" + item(list, 11).getString("title").substringAfter("#"))
        assertEquals("ad", item(list, 21).getString("type"))
    }

    @Test
    fun tappingAVideoPlaysIt() {
        pager.currentItem = 4
        val list = loadedList(4, 11)
        list.performItemClick(list.adapter.getView(0, null, list), 0, 0)
        val started = shadowOf(activity).nextStartedActivity
        val url = item(list, 0).getString("url")
        assertEquals(url, started.getStringExtra("url"))
        // The player is built from the started intent itself, so it gets exactly the "url" extra
        // the list sent.
        val player = Robolectric.buildActivity(VideoDetail::class.java, started).setup().get()
        val video = shadowOf(player.findViewById<VideoView>(R.id.video_view))
        assertEquals(url, video.videoURIString)
        assertEquals(ShadowVideoView.START, video.currentVideoState)
    }

    @Test
    fun navigationItemsOpenTheirScreens() {
        // These are the same four items and screens as in MainActivity's screens map.
        val screens = mapOf(R.id.navigation_register to RegisterActivity::class.java, R.id.navigation_ratings to RatingsActivity::class.java,
                R.id.navigation_withdraw to WithdrawHistoryActivity::class.java, R.id.navigation_setting to SettingActivity::class.java)
        for ((id, screen) in screens) {
            activity.findViewById<TextView>(id).performClick()
            assertEquals(screen.name, shadowOf(activity).nextStartedActivity.component!!.className)
        }
        activity.findViewById<TextView>(R.id.navigation_home).performClick()
        // The cast throws unless R.id.content holds a PagerFragment again.
        assertNotNull(activity.supportFragmentManager.findFragmentById(R.id.content) as PagerFragment)
    }
}
