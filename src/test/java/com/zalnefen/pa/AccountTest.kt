/*
 * Robolectric tests of registration, the Login session store and the ratings and withdraw-history
 * screens, run against a server whose answers depend on the token: "seed-token-1" has four ratings
 * and three withdrawals, a token from newUserToken has none, and "expired-token" is refused. Each
 * list screen shows its rows in a LinearLayout, or else fills the empty placeholder with a text
 * that tells the login, empty and failure cases apart. The tests change state only through Login
 * and the screens' controls, then wait for the server's answer before asserting.
 */
package com.zalnefen.pa

import android.app.Activity
import android.support.v4.widget.SwipeRefreshLayout
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.AutoCompleteTextView
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import com.zalnefen.pa.util.Login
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
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class AccountTest {
    private val app = RuntimeEnvironment.getApplication()

    /**
     * Gives the texts of the row's TextViews in the order the ids are passed, so a whole row
     * compares as one list.
     */
    private fun texts(row: View, vararg ids: Int) = ids.map { row.findViewById<TextView>(it).text.toString() }

    /**
     * Null while the placeholder is hidden, otherwise its text; tests poll this until the screen
     * has settled on a state.
     */
    private fun placeholder(activity: Activity): String? {
        if (activity.findViewById<RelativeLayout>(R.id.empty_placeholder).visibility != View.VISIBLE) return null
        return activity.findViewById<TextView>(R.id.empty_placeholer_text).text.toString()
    }

    @Test
    fun registerChecksTheFormThenStoresTheLogin() {
        val activity = Robolectric.buildActivity(RegisterActivity::class.java).setup().get()
        val phone = activity.findViewById<AutoCompleteTextView>(R.id.email_register)
        val password = activity.findViewById<EditText>(R.id.password_register)
        activity.findViewById<Button>(R.id.sign_up_button).performClick()
        assertEquals(activity.getString(R.string.error_field_required), phone.error)

        // A different number on each run, so the registration is never of a number an earlier run
        // already stored.
        val name = "139" + System.nanoTime() % 100000000
        phone.setText(name)
        password.setText("abcd")
        activity.findViewById<Button>(R.id.sign_up_button).performClick()
        assertNull(phone.error)
        // The phone now passes and the four-character password is refused; the next step shows
        // that five characters pass.
        assertEquals(activity.getString(R.string.error_invalid_password), password.error)

        password.setText("abcde")
        // The keyboard's done action submits the form just as the button does.
        password.onEditorAction(EditorInfo.IME_ACTION_DONE)
        waitUntil("registration") { ShadowToast.getTextOfLatestToast() != null }
        assertEquals("注册成功", ShadowToast.getTextOfLatestToast())
        // the main thread stays free while the toast shows; the screen closes 1.5 s later
        assertFalse(activity.isFinishing)
        waitUntil("the screen to close") { activity.isFinishing }
        assertTrue(Login.isLogin(app))
        assertEquals(name, Login.getLoginInfo(app).name)
        // Success stores the name and a 32-character token and logs the user in.
        assertEquals(32, Login.getToken(app).length)
    }

    @Test
    fun refusedRegistrationShowsTheIncorrectPasswordError() {
        val activity = Robolectric.buildActivity(RegisterActivity::class.java).setup().get()
        val password = activity.findViewById<EditText>(R.id.password_register)
        activity.findViewById<AutoCompleteTextView>(R.id.email_register).setText("13800138000")
        password.setText("secret1")
        activity.findViewById<Button>(R.id.sign_up_button).performClick()
        // The server's refusal comes back as the incorrect-password error on the password field,
        // while the screen stays open and nothing is stored.
        waitUntil("the refusal") { password.error != null }
        assertEquals(activity.getString(R.string.error_incorrect_password), password.error)
        assertFalse(activity.isFinishing)
        assertFalse(Login.isLogin(app))
    }

    @Test
    fun listsAskForLoginWhenLoggedOut() {
        for (screen in listOf(RatingsActivity::class.java, WithdrawHistoryActivity::class.java)) {
            // With no login stored, both screens show the login prompt as their placeholder.
            assertEquals("请先登录", placeholder(Robolectric.buildActivity(screen).setup().get()))
        }
    }

    @Test
    fun ratingsListTheUsersRatings() {
        Login.setLogin(app, "13800138000", "seed-token-1")
        val activity = Robolectric.buildActivity(RatingsActivity::class.java).setup().get()
        val list = activity.findViewById<LinearLayout>(R.id.rating_list)
        waitUntil("the ratings") { list.childCount == 4 }
        val rows = (0 until 4).map { texts(list.getChildAt(it), R.id.my_rating_item_title, R.id.my_rating_item_coin) }
        // Titles longer than ten characters are cut to their first ten plus "...", while the
        // three-character title in the last row stays whole. The second row shows a text where the
        // others show a coin count.
        assertEquals(listOf("县城新修的滨江步道今...", "50"), rows[0])
        assertEquals(listOf("老街改造工程进入第二...", "待结算"), rows[1])
        assertEquals(listOf("短标题", "10"), rows[3])
        assertNull(placeholder(activity))

        list.getChildAt(2).performClick()
        val started = shadowOf(activity).nextStartedActivity
        assertEquals(ArticleDetail::class.java.name, started.component!!.className)
        // Rows pass feedId as an Int, which ArticleDetail reads as well as a String.
        assertEquals(202, started.extras!!.get("feedId"))
    }

    @Test
    fun withdrawHistoryListsCashStatusAndTime() {
        Login.setLogin(app, "13800138000", "seed-token-1")
        val activity = Robolectric.buildActivity(WithdrawHistoryActivity::class.java).setup().get()
        val list = activity.findViewById<LinearLayout>(R.id.withdraw_list)
        waitUntil("the withdrawals") { list.childCount == 3 }
        val ids = intArrayOf(R.id.withdraw_item_cash, R.id.withdraw_item_status, R.id.withdraw_item_time)
        // Each row shows the cash as given, a status text and the time in year-month-day
        // hour:minute form; the three rows carry three different statuses.
        assertEquals(listOf("1000", "审核中", "2018-03-20 10:00"), texts(list.getChildAt(0), *ids))
        assertEquals(listOf("正在打款", "打款完成"), (1..2).map { texts(list.getChildAt(it), *ids)[1] })
    }

    @Test
    fun listsWithNothingShowTheirEmptyTexts() {
        // A fresh account with no ratings and no withdrawals.
        Login.setLogin(app, "new", newUserToken())
        val ratings = Robolectric.buildActivity(RatingsActivity::class.java).setup().get()
        val withdraws = Robolectric.buildActivity(WithdrawHistoryActivity::class.java).setup().get()
        waitUntil("the empty answers") { placeholder(ratings) != null && placeholder(withdraws) != null }
        assertEquals("还没有，去评价赢现金吧", placeholder(ratings))
        assertEquals("您没有提现记录", placeholder(withdraws))
    }

    @Test
    fun failedListsSayLoadingFailedAndARefreshWithRecordsHidesThePlaceholder() {
        // The server refuses this token, so both lists fail and show the pull-to-retry text.
        Login.setLogin(app, "13800138000", "expired-token")
        val ratings = Robolectric.buildActivity(RatingsActivity::class.java).setup().get()
        val withdraws = Robolectric.buildActivity(WithdrawHistoryActivity::class.java).setup().get()
        waitUntil("the refusals") { placeholder(ratings) != null && placeholder(withdraws) != null }
        assertEquals("加载失败，请下拉重试", placeholder(ratings))
        assertEquals("加载失败，请下拉重试", placeholder(withdraws))

        // Only the token changes; the refresh below reloads the same screen with it, and three
        // records replace the failure placeholder.
        Login.setToken(app, "seed-token-1")
        // a pull calls the layout's listener from the spinner's drawing pass, which Robolectric doesn't run
        val pull = withdraws.findViewById<SwipeRefreshLayout>(R.id.swiperefresh_withdraw_history)
        (SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }.get(pull) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
        waitUntil("the withdrawals") { withdraws.findViewById<LinearLayout>(R.id.withdraw_list).childCount == 3 }
        assertNull(placeholder(withdraws))
    }

    @Test
    fun sessionStoreKeepsTheNameAfterLogout() {
        // Each test starts with an empty store, so nobody is logged in yet.
        assertFalse(Login.isLogin(app))
        Login.setLogin(app, "13800138000", "t1")
        Login.setToken(app, "t2")
        assertTrue(Login.isLogin(app))
        assertEquals("t2", Login.getToken(app))
        Login.logout(app)
        assertFalse(Login.isLogin(app))
        // Logout empties the token but keeps the name.
        assertEquals("", Login.getToken(app))
        assertEquals("13800138000", Login.getLoginInfo(app).name)
    }

    @Test
    fun needRefreshFlagReadsTrueUntilCleared() {
        // An untouched store reads as needing a refresh.
        assertTrue(Login.isNeedRefresh(app))
        Login.clearNeedRefresh(app)
        assertFalse(Login.isNeedRefresh(app))
        Login.setNeedRefresh(app)
        assertTrue(Login.isNeedRefresh(app))
    }

    @Test
    fun refreshTokenSwapsTheTokenOnlyWhenLoggedIn() {
        val token = newUserToken()
        Login.setToken(app, token)
        Login.refreshToken(app)
        idleAWhile()
        // While logged out, refreshToken leaves the stored token as it was. There is no change to
        // wait for here, so the check follows idleAWhile instead of waitUntil.
        assertEquals(token, Login.getToken(app))

        Login.setLogin(app, "someone", token)
        Login.refreshToken(app)
        // Once logged in, the token is swapped for a new 32-character one.
        waitUntil("the new token") { Login.getToken(app) != token }
        assertEquals(32, Login.getToken(app).length)

        // an unknown token is answered with an error body that has no token
        Login.setToken(app, token)
        // The first refresh has retired this token, so the server answers with that error body and
        // the stored token stays.
        Login.refreshToken(app)
        idleAWhile()
        assertEquals(token, Login.getToken(app))
    }
}
