/*
 * Shows a pull-to-refresh list of videos for one category, with a marker ad row after each page,
 * and opens a detail screen when a video row is tapped. The videos are fetched page by page as
 * JSON from a remote API. newInstance stores the category id in the arguments, and onCreate reads
 * it back and requests an interstitial ad that is shown as soon as it loads. onCreateView builds
 * the view and VideoAdapter once and routes the refresh layout's refresh and load-more callbacks
 * to the adapter. The adapter owns the row array and the page counter: refresh jumps to a random
 * page and replaces the rows, while load-more appends the next page.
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
import android.widget.TextView

import com.zalnefen.pa.const_.FeedItemType
import com.github.kittinunf.fuel.Fuel
import com.github.kittinunf.fuel.json.responseJson
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.InterstitialAd
import com.google.android.gms.ads.NativeExpressAdView
import com.scwang.smartrefresh.layout.SmartRefreshLayout
import com.scwang.smartrefresh.layout.api.RefreshLayout
import com.scwang.smartrefresh.layout.listener.OnLoadmoreListener
import com.scwang.smartrefresh.layout.listener.OnRefreshListener
import com.squareup.picasso.Picasso

import org.json.JSONArray
import org.json.JSONObject

/**
 * A fragment listing videos of one category.
 * Activities that contain this fragment must implement the
 * [VideosFragment.OnFragmentInteractionListener] interface
 * to handle interaction events.
 * Use the [VideosFragment.newInstance] factory method to
 * create an instance of this fragment.
 */
class VideosFragment : Fragment() {
    /**
     * Category id from the "cate_id" argument, passed to the adapter as the cate query parameter;
     * it stays empty when no arguments were set.
     */
    private var cateId: String = ""
    /**
     * Root view kept across onCreateView calls, so a rebuilt view reuses the same list, adapter
     * and loaded rows instead of starting over.
     */
    private var feedsView:View? = null
    private var adapter: VideoAdapter? = null

    /**
     * Host activity, set in onAttach and cleared in onDetach.
     */
    private var mListener: OnFragmentInteractionListener? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (arguments != null) {
            // The !! throws if the bundle lacks "cate_id"; newInstance always puts it.
            cateId = arguments!!.getString("cate_id")!!
        }
        // One interstitial is requested per fragment creation, and the listener below shows it
        // from onAdLoaded, so it appears as soon as loading completes.
        val mInterstitialAd = InterstitialAd(context)
        mInterstitialAd.setAdUnitId(Config.ADMOB_AD_POS_VIDEO_INTER)

        mInterstitialAd.setAdListener(object: AdListener(){
            override fun onAdClosed() {
            }

            override fun onAdFailedToLoad(errorCode: Int) {
                Log.i("admob", "inter ad load fail")
            }

            override fun onAdLeftApplication() {

            }
            override fun onAdOpened() {

            }

            override fun onAdLoaded() {
                Log.i("admob", "inter ad loaded, start show")
                mInterstitialAd.show()

            }
        })
        mInterstitialAd.loadAd(AdRequest.Builder().build())

        Log.i("apptrace", "feeds fragment oncreated called ")
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        Log.i("apptrace", "VideosFragment on create view called")
        // Marks a first build, so autoRefresh runs only when the view and adapter were just
        // created and not when a kept view is returned.
        var isNew = false
        if (feedsView != null){
            Log.i("apptrace", "old feeds adapter")
        } else {
            isNew = true
            this.adapter = VideoAdapter(requireContext(), cateId)

            // attachToRoot is false because the fragment manager adds the returned view to the
            // container itself.
            feedsView = inflater.inflate(R.layout.fragment_videos, container, false)

            feedsView!!.findViewById<ListView>(R.id.feed_list).adapter = adapter

            feedsView!!.findViewById<ListView>(R.id.feed_list).setOnItemClickListener(object: AdapterView.OnItemClickListener{
                override fun onItemClick(adapterView: AdapterView<*>, view: View, position: Int, id: Long) {
                    // Ad rows report view type FeedItemType.AD and hold only a "type" key, with no
                    // "url", so clicks on them are ignored.
                    if (adapterView.adapter.getItemViewType(position) != FeedItemType.AD.value){
                        val feed = adapterView.adapter.getItem(position) as JSONObject
                        // getString throws a JSONException if the row has no "url" key.
                        goToVideo(this@VideosFragment.requireContext(), feed.getString("url"))
                    }
                }
            })

            // Load-more fires on its own when the list is scrolled to its end, which calls
            // adapter.loadmore below.
            feedsView!!.findViewById<SmartRefreshLayout>(R.id.swipyrefreshlayout).setEnableAutoLoadmore(true)

            feedsView!!.findViewById<SmartRefreshLayout>(R.id.swipyrefreshlayout).setOnRefreshListener(object: OnRefreshListener{
                override fun onRefresh(rl: RefreshLayout) {
                    // The layout passes itself in, so the adapter can end the spinner once its
                    // request returns.
                    adapter?.refresh(rl)
                }
            })

            feedsView!!.findViewById<SmartRefreshLayout>(R.id.swipyrefreshlayout).setOnLoadmoreListener(object: OnLoadmoreListener{
                override fun onLoadmore(rl: RefreshLayout) {
                    adapter?.loadmore(rl)
                }
            })
        }
        if (isNew){
            // Starts the refresh animation and its listener, so the first page is fetched through
            // adapter.refresh.
            feedsView!!.findViewById<SmartRefreshLayout>(R.id.swipyrefreshlayout).autoRefresh()
        }

        val p = LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT
        )
        p.setMargins(32, 10, 32, 8)

        return feedsView
    }

    /**
     * Forwards the uri to the host; this does nothing while the fragment is detached.
     */
    fun onButtonPressed(uri: Uri){
        mListener?.onFragmentInteraction(uri)
    }

    /**
     * Caches a video row's title and cover views in the row's tag, so recycled rows skip
     * findViewById.
     */
    private class ListRowHolder (videoTitle: TextView, videoCover: ImageView) {
        val label: TextView = videoTitle
        val imageCover: ImageView = videoCover
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        if (context is OnFragmentInteractionListener) {
            mListener = context
        } else {
            // A host that does not implement the interface fails at attach time.
            throw RuntimeException(context.toString() + " must implement OnFragmentInteractionListener")
        }
    }

    override fun onDetach() {
        super.onDetach()
        mListener = null
    }
    /**
     * Opens VideoDetail with the video's address in the "url" extra.
     */
    fun goToVideo(context: Context, url: String){
        val intent = Intent(context, VideoDetail::class.java).apply {
            putExtra("url", url)
        }
        startActivity(intent)
    }

    /**
     * Backs the list with one JSONArray of rows and fetches pages into it with Fuel. It also
     * inflates either a video row or an ad row for each position.
     */
    private class VideoAdapter(context: Context, cate: String) : BaseAdapter(){
        /**
         * Rows in display order: video objects from the server plus {"type":"ad"} markers. Refresh
         * replaces the array and load-more extends it.
         */
        internal var feeds = JSONArray()
        internal var context = context
        internal var cate = cate
        /**
         * Zero-based page counter: requests use curPage+1, and it is incremented after each
         * successful response.
         */
        internal var curPage = 0
        private val mInflator: LayoutInflater = LayoutInflater.from(context)
        /**
         * Adds a marker object that getItemViewType maps to FeedItemType.AD.
         */
        fun appendAd(){
            feeds.put(JSONObject(hashMapOf(
                "type" to "ad"
            )))
        }
        fun appendFeeds(feeds: JSONArray){
            // For an empty array the range 0..-1 is empty, so nothing is appended.
            for (i in 0 .. feeds.length()-1) {
                this.feeds.put(feeds.getJSONObject(i))
            }
        }
        fun refreshFeeds(feeds: JSONArray){
            // Swaps in the new array, dropping all earlier rows and ad markers.
            this.feeds = feeds
        }
        init {
            // Only builds and logs this address; requests use the videos endpoint in fetchFeeds.
            val url = "http://"+Config.HOST_DTT+"/api/feeds"
            Log.v("info", "url: "+url)
        }

        fun refresh(srl:RefreshLayout){
            // Pick a random starting page, weighted towards the first pages
            var dice: Int = (Math.random()*100).toInt()
            when {
                dice in 0..40 -> {
                    curPage = 0
                }
                dice in 41..60 -> {
                    curPage = 10
                }
                dice in 61..70 -> {
                    curPage = 20
                }
                dice in 71..80 -> {
                    curPage = 30
                }
                dice in 81..89 -> {
                    curPage = 40
                }
                dice in 90..96 -> {
                    curPage = 50
                }
                else -> {
                    curPage = 60
                }
            }
            fetchFeeds(this.cate, SwipeDirection.TOP, srl)
        }

        fun loadmore(srl: RefreshLayout){
            fetchFeeds(this.cate, SwipeDirection.BOTTOM, srl)
        }

        fun fetchFeeds(cate:String, direction: SwipeDirection, srl: RefreshLayout){
            Log.i("apptrace", "fetch videos")
            // Fuel runs the request asynchronously, and this callback updates the rows afterwards.
            // On failure json is null, so the rows and curPage stay unchanged.
            Fuel.get("http://"+Config.HOST_DTT+"/api/videos?page="+(curPage+1)+"&cate="+cate).responseJson { request, response, result ->

                val (json, error) = result
                if (json != null) {
                    if (json.array().length() <= 0){

                    }
                    when (direction) {
                        SwipeDirection.BOTTOM -> {
                            appendFeeds(json.array())

                        }
                        SwipeDirection.TOP -> {
                            refreshFeeds(json.array())
                        }
                    }
                    // One marker follows every page, so refresh plus two load-mores gives page,
                    // ad, page, ad, page, ad.
                    appendAd()
                    this.notifyDataSetChanged()

                    // Advancing only on success makes the next load-more ask for the following
                    // page. For example, a refresh from curPage 10 fetches page 11 and leaves
                    // curPage at 11, so load-more then fetches page 12.
                    curPage++
                }

                // Runs whether or not the request succeeded, so the spinner always stops after a
                // 200 ms delay.
                when (direction) {
                    SwipeDirection.BOTTOM -> {
                        srl.finishLoadmore(200)
                    }
                    SwipeDirection.TOP -> {
                        srl.finishRefresh(200)
                    }
                }

            }
        }

        override fun getCount(): Int {
            return this.feeds.length()
        }

        override fun getViewTypeCount(): Int {
            // Must exceed every value getItemViewType returns, which is 0 or
            // FeedItemType.AD.value.
            return  4
        }

        override fun getItemViewType(position: Int): Int {
            var item = this.feeds.getJSONObject(position)

            // Server rows without a "type" key of "ad" are treated as video rows (type 0).
            if (item.has("type") && item.get("type") == "ad") {
                return FeedItemType.AD.value
            } else {
                return 0
            }
        }

        override fun getItem(position: Int): Any {
            return this.feeds.getJSONObject(position)
        }

        override fun getItemId(position: Int): Long {
            // The id is just the position, so it changes whenever rows are replaced.
            return position.toLong()
        }


        override fun getView(
                position: Int,
                convertView: View?,
                parent: ViewGroup
        ): View? {
            var view: View?
            var holder: ListRowHolder

            // Since view types are declared, the list hands back convertView only from a row of
            // the same type, so the ListRowHolder cast below gets a video row's tag.
            when (getItemViewType(position)){
                FeedItemType.AD.value -> {
                    if (convertView == null) {
                        view = mInflator.inflate(R.layout.ad_feeds, parent, false)
                    } else {
                        view = convertView
                    }
                    // A native ad view sized 350 by 80 is created, added to the row and then
                    // loaded.
                    val adView = NativeExpressAdView(context)
                    adView.adSize = AdSize(350, 80)
                    adView.adUnitId = Config.ADMOB_AD_POS_VIDEO_FEEDS_NATIVE

                    val adRequest = AdRequest.Builder().build()
                    (view as ViewGroup).addView(adView)
                    adView.loadAd(adRequest)
                }
                else -> {
                    // getJSONArray throws if the row has no "covers" key.
                    val videoCover = this.feeds.getJSONObject(position).getJSONArray("covers")
                    if (convertView == null) {
                        view = mInflator.inflate(R.layout.tpl_feed_video, parent, false)
                        val videoTitle = view.findViewById(R.id.video_title) as TextView
                        val imgVideoCover = view.findViewById(R.id.video_cover) as ImageView

                        holder = ListRowHolder(videoTitle, imgVideoCover)
                        view.tag = holder

                    } else {
                        view = convertView
                        holder = convertView.tag as ListRowHolder
                    }
                    holder.label.text = this.feeds.getJSONObject(position).getString("title")
                    // With an empty covers array no image load is requested.
                    if (videoCover.length() >= 1){
                        // Only the first cover is used; it shows a placeholder until loaded, then
                        // is resized to 1280 by 720 and center-cropped.
                        Picasso.with(this.context).load(videoCover.getString(0)).placeholder(R.drawable.image_placeholder_large).resize(1280,720).centerCrop().into(holder.imageCover)
                    }
                }
            }

            return view
        }
    }
    /**
     * Implemented by the host activity, as onAttach requires.
     */
    interface OnFragmentInteractionListener {
        fun onFragmentInteraction(uri: Uri)
    }

    /**
     * TOP means pull-to-refresh, which replaces the rows, and BOTTOM means load-more, which
     * appends them.
     */
    enum class SwipeDirection {
        TOP, BOTTOM
    }

    companion object {
        /**
         * Use this factory method to create a new instance of
         * this fragment for the given category.
         *
         * @param arg Category id.
         * @return A new instance of fragment VideosFragment.
         */
        fun newInstance(arg: String): VideosFragment {
            // The category id goes into the arguments bundle so that onCreate can read it back
            // under "cate_id".
            val fragment = VideosFragment()
            val args = Bundle()
            args.putString("cate_id", arg)
            fragment.arguments = args
            return fragment
        }
    }
}
