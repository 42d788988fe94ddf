/*
 * Shows the logged-in user's withdrawal history as a list of inflated rows, loaded when the screen
 * opens and again on each swipe. refresh() turns the swipe spinner on. With a login, it fetches
 * the history using the stored token and rebuilds the list in the response callback. Without one,
 * it shows the placeholder with a login prompt. Each branch clears the list and ends by turning
 * the spinner off, so the rows and the placeholder are shown in turn rather than together.
 */
package com.zalnefen.pa

import android.content.Context
import android.os.Bundle
import android.support.v4.widget.SwipeRefreshLayout
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import com.zalnefen.pa.util.Login
import com.github.kittinunf.fuel.Fuel
import com.github.kittinunf.fuel.json.responseJson
import kotlinx.android.synthetic.main.activity_withdraw_history.*
import org.json.JSONObject

class WithdrawHistoryActivity : NoActionBarBaseActivity() {
    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        return when (item?.itemId) {
            // Up navigation closes the screen and still passes the item on to the base class.
            android.R.id.home -> {
                finish()
                super.onOptionsItemSelected(item)
            }

            else -> super.onOptionsItemSelected(item)
        }
    }
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_withdraw_history)
        initActionBar()

        // A swipe reruns the same load, and the direct call after it does the first load when the
        // screen opens.
        swiperefresh_withdraw_history.setOnRefreshListener { refresh() }
        refresh()
    }

    private fun refresh() {
        val ctx = applicationContext
        val mInflator = LayoutInflater.from(this)

        swiperefresh_withdraw_history.isRefreshing = true

        if (Login.isLogin(ctx)) {
            Fuel.get("https://app.example/api/withdraws/users/self")
                    .header(mapOf("token" to Login.getToken(ctx)))
                    .responseJson { _, _, result ->
                        val (json, e) = result

                        // An empty array counts as no data, so it takes the placeholder branch
                        // just like a failed request.
                        if (json != null && json.array().length() > 0) {

                            val histories = json.array()

                            // Old rows are dropped before new ones are added, so repeated
                            // refreshes do not stack duplicate rows.
                            withdraw_list.removeAllViewsInLayout()
                            empty_placeholder.visibility = View.GONE

                            for (i in 0 until json.array().length()) {
                                val withdraw: JSONObject = histories.getJSONObject(i)
                                val item = mInflator.inflate(R.layout.tpl_withdraw_item, withdraw_list, false)

                                // Each entry must carry cash, status and created_at, because the
                                // JSONObject getters throw when a key is missing.
                                val cash = withdraw.getInt("cash")
                                val status = withdraw.getInt("status")
                                val wTime = withdraw.getString("created_at")


                                (item.findViewById(R.id.withdraw_item_cash) as TextView).text = cash.toString()

                                // Status codes 0, 1 and 2 each pick one status label; any other
                                // code sets none.
                                when (status) {
                                    0 -> (item.findViewById(R.id.withdraw_item_status) as TextView).text = "审核中"
                                    1 -> (item.findViewById(R.id.withdraw_item_status) as TextView).text = "正在打款"
                                    2 -> (item.findViewById(R.id.withdraw_item_status) as TextView).text = "打款完成"
                                }

                                (item.findViewById(R.id.withdraw_item_time) as TextView).text = wTime

                                withdraw_list.addView(item)
                            }
                        } else {
                            withdraw_list.removeAllViewsInLayout()

                            // The message tells a request error (e set) apart from a reply that
                            // succeeded but was empty.
                            empty_placeholer_text.text = if (e != null) "加载失败，请下拉重试" else "您没有提现记录"

                            empty_placeholder.visibility = View.VISIBLE

                        }

                        swiperefresh_withdraw_history.isRefreshing = false
                    }
        } else {
            withdraw_list.removeAllViewsInLayout()

            empty_placeholer_text.text = "请先登录"

            empty_placeholder.visibility = View.VISIBLE

            swiperefresh_withdraw_history.isRefreshing = false
        }
    }
}
