package com.zalnefen.pa

import android.os.Looper
import android.support.v4.view.ViewPager
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class LaunchTest {
    @Test
    fun launchShowsTabsAndFirstFeed() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val tabs = activity.findViewById<LinearLayout>(R.id.channel_list)
        assertEquals(Config.channelNames.size, tabs.childCount)
        assertTrue(activity.findViewById<TextView>(R.id.navigation_home).isSelected)
        val pager = activity.findViewById<ViewPager>(R.id.pager)
        val deadline = System.currentTimeMillis() + 10000
        var list: ListView? = null
        while (System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            list = pager.getChildAt(0)?.findViewById(R.id.feed_list)
            if (list != null && list.adapter.count > 0) break
            Thread.sleep(50)
        }
        println("rows: " + list!!.adapter.count)
        for (i in 0 until list.adapter.count) println(list.adapter.getItem(i))
    }
}
