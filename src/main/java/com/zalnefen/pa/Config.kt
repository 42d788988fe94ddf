package com.zalnefen.pa

object Config {
    val HOST_PA = "pa.example"
    val HOST_DTT = "dtt.example"
    val HOST_DL = "dl.example"

    const val VIDEO_CATE = "video"

    // The tab titles, and beside them, at the same index, the category each tab shows.
    val channelNames = listOf("推荐", "本地", "社会", "热点", "视频")
    val channelCates = listOf("1", "2", "3", "dtt", VIDEO_CATE)

    // Categories that HOST_DTT serves; every other feed category comes from HOST_PA.
    private val DTT_CATES = setOf("dtt")

    fun isDttCategory(cate: String): Boolean {
        return cate in DTT_CATES
    }

    val GDT_APP_ID = "1106000000"
    val GDT_AD_POS_ID_FEED_NATIVE = "6000000000000000"
    val GDT_FEED_AD_COUNT = 3
    val ADMOB_AD_POS_VIDEO_INTER = "ca-app-pub-0000000000000000/0000000001"
    val ADMOB_AD_POS_VIDEO_FEEDS_NATIVE = "ca-app-pub-0000000000000000/0000000002"
}
