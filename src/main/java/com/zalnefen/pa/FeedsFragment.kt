/*
 * Shows one category's article feed as a pull-to-refresh list, fetching pages of JSON from a
 * server with Fuel and rendering them through a private BaseAdapter. The fragment builds its view
 * once, wires the refresh and load-more gestures to the adapter, and routes row taps to an article
 * screen, an update service or a browser. FeedAdapter owns the only list state: a JSONArray that
 * mixes server feed objects with local marker objects for ad and promotion rows, plus the page
 * counter and the last page size. Native ads load asynchronously into a shared list that getView
 * pulls from when an ad row is drawn.
 */
package com.zalnefen.pa

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.support.v4.app.Fragment
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import com.zalnefen.pa.const_.FeedItemType
import com.zalnefen.pa.service.UpdateService
import com.github.kittinunf.fuel.Fuel
import com.github.kittinunf.fuel.json.responseJson
import com.qq.e.ads.nativ.ADSize
import com.qq.e.ads.nativ.NativeExpressAD
import com.qq.e.ads.nativ.NativeExpressADView
import com.qq.e.comm.util.AdError
import com.scwang.smartrefresh.layout.SmartRefreshLayout
import com.scwang.smartrefresh.layout.api.RefreshLayout
import com.squareup.picasso.Picasso

import org.json.JSONArray
import org.json.JSONObject

/**
 * A simple [Fragment] subclass.
 * Activities that contain this fragment must implement the
 * [FeedsFragment.OnFragmentInteractionListener] interface
 * to handle interaction events.
 * Use the [FeedsFragment.newInstance] factory method to
 * create an instance of this fragment.
 *
 */
class FeedsFragment : Fragment() {
    /**
     * Created once in onCreateView and kept, so a recreated view reuses the same loaded rows.
     */
    private var adapter: FeedAdapter? = null
    /**
     * Cached root view; once set, later onCreateView calls return it instead of inflating again.
     */
    private var feedsView: View? = null
    private var mListener: OnFragmentInteractionListener? = null
    /**
     * Set from the "cate_id" argument; stays empty when the fragment has no arguments.
     */
    private var cateId: String = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Reads the key that newInstance writes, so fragments built through newInstance always
        // carry a category.
        arguments?.let {
            cateId = it.getString("cate_id")
        }
        Log.i("mira", "feeds fragment oncreated called ")

    }


    override fun onCreateView(
            inflater: LayoutInflater, container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        Log.i("mira", "FeedsFragment on create view called")

        // Inflation, listener wiring and the first load happen only on the first call; later calls
        // fall through and return the same view.
        if (feedsView == null) {

            adapter = FeedAdapter(context!!, cateId)

            val rootview = inflater.inflate(R.layout.fragment_feeds, container, false)

            rootview.findViewById<ListView>(R.id.feed_list).adapter = adapter

            // The row type decides the action: promotion rows start the update service and open
            // the download host, ad rows do nothing here, and every other row opens the article
            // detail screen.
            rootview.findViewById<ListView>(R.id.feed_list).setOnItemClickListener {
                adapterView: AdapterView<*>,
                view: View,
                i: Int,
                l: Long ->
                val t = adapterView.adapter.getItemViewType(i)
                if (t == FeedItemType.PR.value) {
                    installDtt(context!!)
                    Toast.makeText(context, "下载口碑...", Toast.LENGTH_SHORT)
                            .show()
                    startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://${Config.HOST_DL}")))
                } else if (t != FeedItemType.AD.value) {
                    var feed = adapterView.adapter.getItem(i) as JSONObject
                    goToDTT(context!!, (feed.getInt("id")))
                }

            }

            // Lets the layout fire the load-more listener on its own when the list is scrolled to
            // the bottom.
            rootview.findViewById<SmartRefreshLayout>(R.id.swipyrefreshlayout).setEnableAutoLoadmore(true)

            rootview.findViewById<SmartRefreshLayout>(R.id.swipyrefreshlayout).setOnRefreshListener {
                adapter?.refresh(it)
            }

            rootview.findViewById<SmartRefreshLayout>(R.id.swipyrefreshlayout).setOnLoadmoreListener {
                adapter?.loadmore(it)
            }

            // Fires the refresh listener, so the first page is fetched through the same refresh
            // path a pull gesture uses.
            rootview.findViewById<SmartRefreshLayout>(R.id.swipyrefreshlayout).autoRefresh()

            var p = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.MATCH_PARENT
            )
            p.setMargins(32, 10, 32, 8)
            feedsView = rootview

        } else {
            Log.i("mira", "old feeds adapter")
        }
        return feedsView
    }


    fun onButtonPressed(uri: Uri) {
        mListener?.onFragmentInteraction(uri)
    }

    /**
     * Throws when the hosting context does not implement OnFragmentInteractionListener, so any
     * activity that hosts this fragment must implement it.
     */
    override fun onAttach(context: Context) {
        super.onAttach(context)
        if (context is OnFragmentInteractionListener) {
            mListener = context
        } else {
            throw RuntimeException("$context must implement OnFragmentInteractionListener")
        }
    }

    override fun onDetach() {
        super.onDetach()
        mListener = null
    }


    /**
     * The id goes in as a string extra under "feedId", alongside this fragment's category under
     * "cateId".
     */
    fun goToDTT(context: Context, feedId: Int) {

        var i = Intent(context, ArticleDetail::class.java)
        i.putExtra("feedId", feedId.toString())
        i.putExtra("cateId", cateId)
        startActivity(i)

    }

    /**
     * Starts UpdateService from a new worker thread with the extra "type" set to "dtt".
     */
    private fun installDtt(context: Context) {
        Thread(Runnable {
            val svc = Intent(context, UpdateService::class.java)
            svc.putExtra("type", "dtt")
            activity!!.startService(svc)
        }).start()
    }


    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity and potentially other fragments contained in that
     * activity.
     *
     *
     * See the Android Training lesson [Communicating with Other Fragments]
     * (http://developer.android.com/training/basics/fragments/communicating.html)
     * for more information.
     */
    interface OnFragmentInteractionListener {
        fun onFragmentInteraction(uri: Uri)
    }

    /**
     * Keeps the rows as one JSONArray and the paging state next to it; fetchFeeds mutates the
     * array and then notifies the ListView.
     */
    private class FeedAdapter(context: Context, cate: String) : BaseAdapter() {
        internal var feeds: JSONArray = JSONArray()
        internal var context: Context = context
        internal var cate: String = cate
        /**
         * Overwritten with the size of each non-empty page the server returns; getView divides row
         * positions by it to choose an ad.
         */
        internal var pageSize = 10
        internal var host: String = ""
        /**
         * Count of pages loaded so far; the next request asks for curPage + 1, and only a
         * non-empty response advances it.
         */
        internal var curPage = 0
        private val mInflator: LayoutInflater
        /**
         * Null until the first ad load succeeds; each successful load replaces the whole list.
         */
        private var ads: List<NativeExpressADView>? = null

        init {
            mInflator = LayoutInflater.from(context)
            // The category picks which server host feeds come from, always over plain http.
            if (Config.isDttCategory(cate)) {
                host = "http://" + Config.HOST_DTT
            } else {
                host = "http://" + Config.HOST_PA
            }

            Log.v("info", "Response: " + host)


            initGDT()
        }

        /**
         * Requests native ads sized to the full screen width in dp and 300 high; results arrive
         * later through the listener.
         */
        fun initGDT() {
            // Pixels divided by density gives dp, for example 1080 px at density 3.0 gives a width
            // of 360.
            val adSize = ADSize(
                    (context.getResources().getDisplayMetrics().widthPixels / context.getResources().getDisplayMetrics().density).toInt(),
                    300
            )
            val ad = NativeExpressAD(
                    context,
                    adSize,
                    Config.GDT_APP_ID,
                    Config.GDT_AD_POS_ID_FEED_NATIVE,
                    object : NativeExpressAD.NativeExpressADListener {
                        val TAG = "gtd native"
                        override fun onNoAD(adError: AdError) {
                            Log.i(
                                    TAG, String.format(
                                    "onNoAD, error code: %d, error msg: %s",
                                    adError.errorCode, adError.errorMsg
                            )
                            )
                        }

                        // Stores the list on the adapter only; rows already on screen pick the ads
                        // up the next time getView draws an ad row.
                        override fun onADLoaded(adList: List<NativeExpressADView>?) {
                            if (adList != null) {
                                Log.i(TAG, "adlist size: " + adList.size)
                                this@FeedAdapter.ads = adList
                            } else {
                                Log.i("GDT mira", "load native gdt fail")
                            }

                        }

                        override fun onRenderFail(adView: NativeExpressADView) {
                            Log.i(TAG, "onRenderFail: " + adView.toString())
                        }

                        override fun onRenderSuccess(adView: NativeExpressADView) {
                            Log.i(TAG, "onRenderSuccess: " + adView.toString())
                        }

                        override fun onADExposure(adView: NativeExpressADView) {
                            Log.i(TAG, "onADExposure: " + adView.toString())
                        }

                        override fun onADClicked(adView: NativeExpressADView) {
                            Log.i(TAG, "onADClicked: " + adView.toString())
                        }

                        override fun onADClosed(adView: NativeExpressADView) {
                            Log.i(TAG, "onADClosed: " + adView.toString())
                        }

                        override fun onADLeftApplication(adView: NativeExpressADView) {
                            Log.i(TAG, "onADLeftApplication: " + adView.toString())
                        }

                        override fun onADOpenOverlay(adView: NativeExpressADView) {
                            Log.i(TAG, "onADOpenOverlay: " + adView.toString())
                        }
                    }
            )
            // The number of ads requested comes from Config; refresh calls this again, so each
            // refresh starts a new load.
            ad.loadAD(Config.GDT_FEED_AD_COUNT)
        }

        // add AD to feed  list
        fun appendAd() {
            // The ad marker goes in just before the last row instead of at the end, for example
            // [a, b, c] becomes [a, b, ad, c]; an empty list just gets the marker.
            if (feeds.length() > 0) {
                val lastItem = feeds.get(feeds.length() - 1)
                feeds.remove(feeds.length() - 1)
                feeds.put(JSONObject(hashMapOf("type" to "ad")))
                feeds.put(lastItem)
            } else {
                feeds.put(JSONObject(hashMapOf("type" to "ad")))
            }
        }

        // add promotion item to feed  list
        fun appendPr() {
            // Adds a promotion marker at the end; getItemViewType maps it to PR and getView fills
            // it with fixed text.
            feeds.put(JSONObject(hashMapOf("type" to "pr")))
        }

        /**
         * Copies each object into the existing array, so earlier pages and their ad markers stay
         * in place.
         */
        fun appendFeeds(feeds: JSONArray) {
            for (i in 0 until feeds.length()) {
                this.feeds.put(feeds.getJSONObject(i))
            }
        }

        /**
         * Replaces the array reference, dropping every earlier row and marker.
         */
        fun refreshFeeds(feeds: JSONArray) {
            this.feeds = feeds
        }

        /**
         * Resetting curPage before fetching makes the request ask for page 1.
         */
        fun refresh(srl: RefreshLayout) {
            curPage = 0
            this.fetchFeeds(cate, SwipeDirection.TOP, srl)
            this.initGDT()
        }

        /**
         * Reuses curPage unchanged, so after two loaded pages this asks for page 3.
         */
        fun loadmore(srl: RefreshLayout) {
            this.fetchFeeds(cate, SwipeDirection.BOTTOM, srl)
        }

        fun fetchFeeds(cate: String, direction: SwipeDirection, srl: RefreshLayout) {
            // The page number is one-based, for example curPage 0 requests page=1.
            val url = "$host/api/feeds?page=${curPage + 1}&cate=$cate"
            Fuel.get(url).responseJson { request, response, result ->
                val (bytes, error) = result
                // Only a non-empty JSON array changes state; a failed request or an empty page
                // leaves rows, page counter and page size as they were.
                if (bytes != null && bytes.array().length() > 0) {
                    this.pageSize = bytes.array().length()
                    when (direction) {
                        SwipeDirection.TOP -> refreshFeeds(bytes.array())
                        SwipeDirection.BOTTOM -> appendFeeds(bytes.array())
                    }

                    // 随机插入广告
                    when ((Math.random() * 100).toInt() % 3) {
                        // Both branches append an ad marker, so every non-empty page adds exactly
                        // one ad row.
                        0 -> appendAd()
                        else -> appendAd()
                    }

                    // Advanced only after the rows are stored, so a failed load-more retries the
                    // same page next time.
                    curPage += 1

                    notifyDataSetChanged()
                }

                // Runs on success and failure alike, so the refresh or load-more spinner always
                // closes, after a 200 ms delay.
                when (direction) {
                    SwipeDirection.TOP -> srl.finishRefresh(200)
                    SwipeDirection.BOTTOM -> srl.finishLoadmore(200)
                }
            }
        }

        override fun getCount(): Int {
            return feeds.length()
        }

        /**
         * Declares four view types for the ListView's recycler, which keeps recycled rows apart by
         * the value getItemViewType returns.
         */
        override fun getViewTypeCount(): Int {
            return 4
        }

        /**
         * Marker objects are recognised by their "type" field; server objects fall through and are
         * classed by how many images they carry.
         */
        override fun getItemViewType(position: Int): Int {
            var feed = feeds.getJSONObject(position)
            if (feed.has("type")) {
                var type = feed.get("type")
                if (type == "ad") {
                    return FeedItemType.AD.value
                } else if (type == "pr") {
                    return FeedItemType.PR.value
                }
            }

            // Zero images gives NO_IMAGE, one gives SINGLE_IMAGE, and two or more give
            // THREE_IMAGE.
            return when (feeds.getJSONObject(position).getJSONArray("images").length()) {
                0 -> FeedItemType.NO_IMAGE.value
                1 -> FeedItemType.SINGLE_IMAGE.value
                else -> FeedItemType.THREE_IMAGE.value
            }
        }

        override fun getItem(position: Int): Any {
            return feeds.getJSONObject(position)
        }

        override fun getItemId(position: Int): Long {
            return position.toLong()
        }

        /**
         * Each branch inflates its layout only when no recycled view is passed in, keeps the
         * looked-up children in a holder stored in the view tag, then binds this position's data.
         */
        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View? {
            var convertView = convertView
            val vh: ListRowHolder
            val vha: ListRowHolderAD
            val vhs: ListRowHolderSingle

            val type = this.getItemViewType(position)
            if (type == FeedItemType.AD.value) {

                if (convertView == null) {
                    convertView = mInflator.inflate(R.layout.ad_feeds_gdt_native, parent, false)
                    val adContainer = convertView!!.findViewById<RelativeLayout>(R.id.qqnad)

                    vha = ListRowHolderAD(adContainer)
                    convertView.tag = vha
                } else {
                    vha = convertView.tag as ListRowHolderAD
                }


                // Before the first ad load finishes, an ad row is just the empty container.
                if (ads == null) return convertView

                // Rows on the same page share one ad, and the ads rotate from page to page; with
                // pageSize 10 and three ads, position 23 gives 23 / 10 = 2 and 2 % 3 = 2.
                var adView = ads!![(position / pageSize) % ads!!.size]

                adView.render()

                // An Android view can have only one parent, and the same ad view may still sit in
                // another row, so it is detached before being added here.
                if (adView.parent != null) {
                    (adView.parent as ViewGroup).removeView(adView)
                }

                // Clears whatever ad the recycled container showed before adding this row's ad.
                vha.adContainer.removeAllViews()
                vha.adContainer.addView(adView)


            } else if (type == FeedItemType.NO_IMAGE.value) {
                // NO_IMAGE rows use the same layout and holder as multi-image rows but never touch
                // the image strip.
                if (convertView == null) {
                    convertView = mInflator.inflate(R.layout.tpl_feed, parent, false)
                    val feedTitle = convertView!!.findViewById<View>(R.id.feed_title) as TextView
                    val images = convertView.findViewById<View>(R.id.images) as LinearLayout
                    val author_name = convertView.findViewById<View>(R.id.author_name) as TextView
                    val create_time = convertView.findViewById<View>(R.id.create_time) as TextView

                    vh = ListRowHolder(feedTitle, images, author_name, create_time)
                    convertView.tag = vh
                } else {
                    vh = convertView.tag as ListRowHolder
                }
                vh.label.text = feeds.getJSONObject(position).getString("title")
                vh.author_name.text = feeds.getJSONObject(position).getString("author_name")
                vh.create_time.text = feeds.getJSONObject(position).getString("created_at")
            } else if (type == FeedItemType.SINGLE_IMAGE.value) {
                // The single image is the first URL in the feed's "images" array, cropped to 320
                // by 240.
                var imgs = feeds.getJSONObject(position).getJSONArray("images")
                if (convertView == null) {
                    convertView = mInflator.inflate(R.layout.tpl_feed_single_image, parent, false)
                    val feedTitle =
                        convertView!!.findViewById<View>(R.id.feed_title_single) as TextView
                    val feedImage =
                        convertView.findViewById<View>(R.id.feed_image_single) as ImageView

                    val author_name = convertView.findViewById<View>(R.id.author_name) as TextView
                    val create_time = convertView.findViewById<View>(R.id.create_time) as TextView

                    vhs = ListRowHolderSingle(feedTitle, feedImage, author_name, create_time)
                    convertView.tag = vhs
                } else {
                    vhs = convertView.tag as ListRowHolderSingle
                }
                vhs.label.text = feeds.getJSONObject(position).getString("title")
                vhs.author_name.text = feeds.getJSONObject(position).getString("author_name")
                vhs.create_time.text = feeds.getJSONObject(position).getString("created_at")
                Picasso.with(context).load(imgs.getString(0))
                    .placeholder(R.drawable.image_placeholder)
                    .resize(320, 240).centerCrop().into(vhs.image)
            } else if (type == FeedItemType.PR.value) {

                // Promotion rows reuse the single-image layout and holder but bind fixed strings
                // and a logo URL on the feed host, not feed data.
                if (convertView == null) {
                    convertView = mInflator.inflate(R.layout.tpl_feed_single_image, parent, false)
                    val feedTitle =
                        convertView!!.findViewById<View>(R.id.feed_title_single) as TextView
                    val feedImage =
                        convertView.findViewById<View>(R.id.feed_image_single) as ImageView

                    val author_name = convertView.findViewById<View>(R.id.author_name) as TextView
                    val create_time = convertView.findViewById<View>(R.id.create_time) as TextView

                    vhs = ListRowHolderSingle(feedTitle, feedImage, author_name, create_time)
                    convertView.tag = vhs
                } else {
                    vhs = convertView.tag as ListRowHolderSingle
                }
                vhs.label.text = "口碑头条，评文章，每月赚50元零花钱"
                vhs.author_name.text = "口碑头条"
                vhs.create_time.text = "2017"
                Picasso.with(context).load("http://" + Config.HOST_DTT + "/static/img/logo-64.png")
                    .placeholder(R.drawable.image_placeholder)
                    .resize(320, 240).centerCrop().into(vhs.image)
            } else {
                // Multi-image rows load up to three thumbnails into the children of the images
                // LinearLayout, which must hold ImageViews in its first slots.
                var imgs = feeds.getJSONObject(position).getJSONArray("images")
                if (convertView == null) {
                    convertView = mInflator.inflate(R.layout.tpl_feed, parent, false)
                    val feedTitle = convertView!!.findViewById<View>(R.id.feed_title) as TextView
                    val images = convertView.findViewById<View>(R.id.images) as LinearLayout
                    val author_name = convertView.findViewById<View>(R.id.author_name) as TextView
                    val create_time = convertView.findViewById<View>(R.id.create_time) as TextView

                    vh = ListRowHolder(feedTitle, images, author_name, create_time)
                    convertView.tag = vh
                } else {
                    vh = convertView.tag as ListRowHolder
                }
                vh.label.text = feeds.getJSONObject(position).getString("title")
                vh.author_name.text = feeds.getJSONObject(position).getString("author_name")
                vh.create_time.text = feeds.getJSONObject(position).getString("created_at")

                // At most three thumbnails are loaded (indices 0..2). With two images, only
                // children 0 and 1 are loaded, and child 2 is cleared so a recycled view shows
                // nothing of another feed.
                var maxImgNum = Math.min(2, imgs.length() - 1)


                // With five images, maxImgNum is min(2, 4) = 2, so children 0, 1 and 2 get the
                // first three URLs.
                for (i in 0..maxImgNum) {
                    val iv = vh.images.getChildAt(i) as ImageView

                    Picasso.with(context).load(imgs.getString(i))
                        .placeholder(R.drawable.image_placeholder)
                        .resize(360, 270).centerCrop().into(iv)
                }
                // Cancelling the pending load matters because Picasso could otherwise finish a
                // request started for another feed and fill this slot later.
                for (i in maxImgNum + 1 until vh.images.childCount) {
                    val iv = vh.images.getChildAt(i) as ImageView
                    Picasso.with(context).cancelRequest(iv)
                    iv.setImageDrawable(null)
                }
            }

            // Null only if no branch inflated, which cannot happen because every branch inflates
            // when convertView is null.
            return convertView
        }
    }


    /**
     * Holds looked-up views for NO_IMAGE and THREE_IMAGE rows; getView casts the tag back to this
     * type, which works because recycled views come back under the same view type.
     */
    private class ListRowHolder(
        feedTitle: TextView,
        images: LinearLayout,
        authorName: TextView,
        createTime: TextView
    ) {
        val label: TextView = feedTitle
        val images: LinearLayout = images
        val author_name: TextView = authorName
        val create_time: TextView = createTime
    }

    /**
     * Holds looked-up views for single-image and promotion rows, which share one layout.
     */
    private class ListRowHolderSingle(
        feed_title_single: TextView,
        feed_image_single: ImageView,
        author_name: TextView,
        create_time: TextView
    ) {
        var label: TextView = feed_title_single
        var image: ImageView = feed_image_single
        var author_name: TextView
        var create_time: TextView

        init {
            this.author_name = author_name
            this.create_time = create_time
        }
    }

    /**
     * Holds the container that each ad row empties and refills with a native ad view.
     */
    private class ListRowHolderAD(ad_view: ViewGroup) {
        var adContainer: ViewGroup = ad_view
    }

    /**
     * TOP makes fetchFeeds replace the rows and finish the refresh; BOTTOM makes it append them
     * and finish load-more.
     */
    enum class SwipeDirection {
        TOP, BOTTOM
    }

    companion object {
        /**
         * Writes the category under "cate_id", the key onCreate reads back.
         */
        fun newInstance(arg: String): FeedsFragment {
            val fragment = FeedsFragment()
            val args = Bundle()
            args.putString("cate_id", arg)
            fragment.arguments = args
            return fragment
        }
    }

}
