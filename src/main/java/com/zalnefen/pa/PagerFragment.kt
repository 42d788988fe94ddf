/*
 * Shows a horizontally paged set of feed pages under a scrollable strip of text tabs, one tab per
 * entry in Config.channelNames. The view is built once and cached in rView, so the tabs and page
 * listener are wired a single time per fragment instance. A tab click sets the pager's page, and
 * each page selection, by tap or swipe, greys all tabs, colours the selected one and scrolls the
 * strip to bring it toward the center. Each tab's id equals its page index, which links the two
 * directions.
 */
package com.zalnefen.pa

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v4.content.ContextCompat
import android.support.v4.view.ViewPager
import android.util.Log
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.HorizontalScrollView
import android.widget.LinearLayout
import android.widget.TextView

class PagerFragment : Fragment() {
    /**
     * Built with the child fragment manager, so the pages belong to this fragment rather than to
     * the activity.
     */
    private lateinit var adapter: FeedsPagerAdapter
    /**
     * Holds the inflated root after the first onCreateView; later calls return it instead of
     * inflating a new tree.
     */
    private var rView: View? = null

    companion object {
        /**
         * The returned fragment carries an empty arguments bundle; arg is not put into it.
         */
        fun newInstance(arg: String): PagerFragment {
            val fragment = PagerFragment()
            val args = Bundle()
            fragment.arguments = args
            return fragment
        }
    }
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Log.i("devtag", "pager fragment created called")
        adapter = FeedsPagerAdapter(childFragmentManager)
    }
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        super.onCreateView(inflater, container, savedInstanceState)
        (activity as MainActivity).setNav(R.id.navigation_home)
        // A cached view skips the inflation and tab loop below, which would otherwise add a second
        // row of tabs. The setNav call above still runs on every call.
        if (rView != null) {
            Log.i("devtag", "page fragment: old rView")
            return rView
        } else {
            val rootview: View = inflater.inflate(R.layout.fragment_pager, container, false)
            val pager = rootview.findViewById<ViewPager>(R.id.pager)
            pager.adapter = adapter
            pager.addOnPageChangeListener(object: ViewPager.OnPageChangeListener {
                override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {

                }
                override fun onPageScrollStateChanged(state: Int) {

                }
                override fun onPageSelected(position: Int) {
                    Log.i("devtag", "page ${position} selected")
                    // Every tab is reset to grey before the selected one is coloured, so only one
                    // tab stays highlighted.
                    for(i in 0 .. (rootview.findViewById<LinearLayout>(R.id.channel_list).childCount - 1)) {
                        (rootview.findViewById<LinearLayout>(R.id.channel_list).getChildAt(i) as TextView).setTextColor(Color.parseColor("#888888"))
                    }
                    // The tab is found by id, which works because the loop below sets each tab's
                    // id to its index.
                    val channelTab = rootview.findViewById<LinearLayout>(R.id.channel_list).findViewById<TextView>(position)
                    channelTab.setTextColor(ContextCompat.getColor(container!!.context,R.color.colorPrimary))
                    // scroll the tab strip so the selected tab moves toward the center
                    val containerWidth = rootview.findViewById<HorizontalScrollView>(R.id.channel_list_container).width
                    val listWidth = rootview.findViewById<LinearLayout>(R.id.channel_list).width
                    val leftDistance = rootview.findViewById<LinearLayout>(R.id.channel_list).getChildAt(position).left
                    val rightDistance = listWidth - rootview.findViewById<LinearLayout>(R.id.channel_list).getChildAt(position).right
                    val leftScroll= rootview.findViewById<HorizontalScrollView>(R.id.channel_list_container).scrollX
                    val rightScroll = listWidth - containerWidth - rootview.findViewById<HorizontalScrollView>(R.id.channel_list_container).scrollX
                    // leftDelta is the gap from the viewport's left edge to the tab, and
                    // rightDelta the gap from the tab to the viewport's right edge. Equal gaps
                    // mean the tab is centered.
                    val leftDelta = leftDistance - leftScroll
                    val rightDelta = rightDistance - rightScroll
                    if(leftDelta > rightDelta) {
                        // The tab is right of center, so the strip scrolls right by half the gap
                        // difference, or to the far end if less room remains. Example: container
                        // 400, list 1000, scrollX 0 and tab at 300..380 give deltas 300 and 20, so
                        // it scrolls to 140 and the tab sits centered at 160..240.
                        if(leftDelta - rightDelta < 2*rightScroll) {
                            rootview.findViewById<HorizontalScrollView>(R.id.channel_list_container).smoothScrollTo(leftScroll +(leftDelta - rightDelta)/2,0)
                        } else {
                            rootview.findViewById<HorizontalScrollView>(R.id.channel_list_container).smoothScrollTo(leftScroll + rightScroll,0)
                        }
                    } else {
                        // This mirrors the case above for a tab left of center, clamped at scroll
                        // position 0.
                        if(rightDelta - leftDelta < 2*leftScroll) {
                            rootview.findViewById<HorizontalScrollView>(R.id.channel_list_container).smoothScrollTo(leftScroll - (rightDelta - leftDelta)/2,0)
                        } else {
                            rootview.findViewById<HorizontalScrollView>(R.id.channel_list_container).smoothScrollTo(0,0)
                        }
                    }
                }
            })

            //dynamically add channel tabs.
            val p = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.MATCH_PARENT
            )
            // Margins are raw pixels, and every tab shares this one params object.
            p.setMargins(32, 10, 32, 8)
            for((index, value) in Config.channelNames.withIndex()) {
                val t = TextView(container!!.context)
                t.text = value
                t.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20f)
                t.setTextColor(Color.parseColor("#888888"))
                t.id = index
                t.layoutParams = p
                t.setOnClickListener(object: View.OnClickListener {
                    override fun onClick(v: View?) {
                        val clicked = v as TextView
                        System.out.println("${clicked.text} ${clicked.id} clicked");
                        // Changing the page fires onPageSelected, which does the highlighting and
                        // scrolling.
                        rootview.findViewById<ViewPager>(R.id.pager).setCurrentItem(clicked.id, true)
                    }
                })
                // The first tab starts highlighted to match the pager's initial page 0.
                if(index == 0) {
                    t.setTextColor(ContextCompat.getColor(container.context,R.color.colorPrimary))
                }
                rootview.findViewById<LinearLayout>(R.id.channel_list).addView(t)
            }
            rView = rootview
            return rootview
        }
    }
    /**
     * Opens ArticleDetail with the given feed id under the "feedId" extra. The intent is built
     * from the given context but started through this fragment.
     */
    fun goToDTT(context: Context, feedId: Int) {
        val i = Intent(context, ArticleDetail::class.java)
        i.putExtra("feedId", feedId)
        startActivity(i)
    }
}
