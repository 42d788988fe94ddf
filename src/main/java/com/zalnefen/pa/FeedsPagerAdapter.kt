package com.zalnefen.pa

import android.support.v4.app.Fragment
import android.support.v4.app.FragmentManager
import android.support.v4.app.FragmentPagerAdapter

/**
 * One page per channel of Config.channelNames: the video channel lists videos, the others news.
 */
class FeedsPagerAdapter(fm: FragmentManager) : FragmentPagerAdapter(fm) {
    override fun getItem(position: Int): Fragment {
        val cate = Config.channelCates[position]
        return if (cate == Config.VIDEO_CATE) VideosFragment.newInstance(cate) else FeedsFragment.newInstance(cate)
    }

    override fun getCount(): Int {
        return Config.channelNames.size
    }
}
