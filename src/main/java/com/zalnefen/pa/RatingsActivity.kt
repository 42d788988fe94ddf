/*
 * Lists the signed-in user's ratings as tappable rows, fetched with the stored login token and
 * reloaded by pull-to-refresh. refreshUserInfo handles each load: it starts the spinner and hides
 * the placeholder, then fills either the list or the placeholder, and each branch stops the
 * spinner.
 */
package com.zalnefen.pa

import android.content.Intent
import android.os.Bundle
import android.support.v4.widget.SwipeRefreshLayout
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import com.zalnefen.pa.util.Login
import com.github.kittinunf.fuel.Fuel
import com.github.kittinunf.fuel.json.responseJson

class RatingsActivity : NoActionBarBaseActivity() {
    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        // The up arrow closes the activity, and the item is still passed to the superclass
        // afterwards.
        if(item?.itemId == android.R.id.home) {
            finish()
        }
        return super.onOptionsItemSelected(item);
    }
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_ratings)
        initActionBar()

        findViewById<SwipeRefreshLayout>(R.id.swiperefresh_rating_list).setOnRefreshListener(object : SwipeRefreshLayout.OnRefreshListener {
            override fun onRefresh() {
                refreshUserInfo()
            }
        });

        // This first load runs on creation; later loads come from the refresh gesture.
        refreshUserInfo()
    }
    private fun refreshUserInfo() {
        val ctx = applicationContext
        val mInflator = LayoutInflater.from(this)
        // The placeholder is hidden before loading, so an old message does not stay on screen
        // during a reload.
        findViewById<SwipeRefreshLayout>(R.id.swiperefresh_rating_list).isRefreshing = true
        findViewById<RelativeLayout>(R.id.empty_placeholder).visibility = RelativeLayout.GONE
        // Without a login, no request is made and the placeholder shows a sign-in prompt instead.
        if(Login.isLogin(ctx)) {
            Fuel.get("https://ratings.example/api/rating-info")
                    .header(mapOf(
                            "token" to Login.getToken(applicationContext)
                    ))
                    .responseJson { _, _, result ->
                        val (resultData, error) = result
                        // Both a failed request (null data) and an empty array fall through to the
                        // placeholder, each with its own text.
                        if(resultData != null && resultData.array().length() > 0) {
                            val ratings = resultData.array()
                            // Old rows are cleared first, so a refresh replaces the list rather
                            // than adding to it.
                            findViewById<LinearLayout>(R.id.rating_list).removeAllViewsInLayout()
                            for(i in 0 .. resultData.array().length()-1 ) {
                                // getJSONObject, getString and getInt throw if an entry lacks one
                                // of these keys or holds the wrong type.
                                val item = ratings.getJSONObject(i)
                                val view = mInflator.inflate(R.layout.tpl_list_item,findViewById<LinearLayout>(R.id.rating_list),false)
                                var feedTitle = item.getString("feed_title")
                                val feedId = item.getInt("feed_id")
                                // A title longer than 10 characters is cut to its first 10 plus
                                // "...". For example, a 14-character title shows 10 characters and
                                // the ellipsis, while a 10-character title is kept whole.
                                if (feedTitle.count() > 10) {
                                    feedTitle = feedTitle.substring(0,10)+"..."
                                }
                                val feedCoin = item.getInt("coin")
                                val ratingStatus = item.getInt("status")
                                // Status 0 shows a fixed label in place of the coin amount; any
                                // other status shows the coin count.
                                if(ratingStatus == 0) {
                                    view.findViewById<TextView>(R.id.my_rating_item_coin).text = "待结算"
                                } else {
                                    view.findViewById<TextView>(R.id.my_rating_item_coin).text = feedCoin.toString()
                                }
                                view.findViewById<TextView>(R.id.my_rating_item_title).text = feedTitle
                                view.setOnClickListener(object: View.OnClickListener {
                                    override fun onClick(v: View?) {
                                        // feedId is captured for each row, so each row opens its
                                        // own feed.
                                        val i = Intent(this@RatingsActivity, ArticleDetail::class.java)
                                        i.putExtra("feedId", feedId)
                                        startActivity(i)
                                    }
                                })
                                findViewById<LinearLayout>(R.id.rating_list).addView(view)
                            }
                        } else {
                            findViewById<LinearLayout>(R.id.rating_list).removeAllViewsInLayout()
                            findViewById<TextView>(R.id.empty_placeholer_text).text= if (error != null) "加载失败，请下拉重试" else "还没有，去评价赢现金吧"
                            findViewById<RelativeLayout>(R.id.empty_placeholder).visibility = RelativeLayout.VISIBLE
                        }
                        // This runs after both branches, so the spinner stops once a response
                        // arrives.
                        findViewById<SwipeRefreshLayout>(R.id.swiperefresh_rating_list).isRefreshing = false
                    }
        } else {            findViewById<LinearLayout>(R.id.rating_list).removeAllViewsInLayout()
            // Earlier rows were cleared, so none remain under the prompt.
            findViewById<TextView>(R.id.empty_placeholer_text).text="请先登录"
            findViewById<RelativeLayout>(R.id.empty_placeholder).visibility = RelativeLayout.VISIBLE
            findViewById<SwipeRefreshLayout>(R.id.swiperefresh_rating_list).isRefreshing = false
        }
    }
}
