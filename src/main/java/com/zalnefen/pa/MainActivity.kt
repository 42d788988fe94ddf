/*
 * Puts PagerFragment into R.id.content as the home screen and wires the bottom bar: the home item
 * brings the pager back, and each of the four other items starts the activity the screens map
 * gives it. On a fresh start onCreate shows home itself; after a recreation the fragment manager
 * restores what it held, so that step is skipped. setNav recolours the bar, though nothing in this
 * class calls it, and the fragment interaction callback does nothing.
 */
package com.zalnefen.pa

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.support.v4.content.ContextCompat
import android.support.v7.app.AppCompatActivity
import android.widget.LinearLayout
import android.widget.TextView

/**
 * The launcher: the home screen (PagerFragment) above a navigation bar whose other items open the
 * register, ratings, withdraw history and settings screens.
 */
class MainActivity : AppCompatActivity(), FeedsFragment.OnFragmentInteractionListener,
        VideosFragment.OnFragmentInteractionListener {

    private val screens = mapOf(
            R.id.navigation_register to RegisterActivity::class.java,
            R.id.navigation_ratings to RatingsActivity::class.java,
            R.id.navigation_withdraw to WithdrawHistoryActivity::class.java,
            R.id.navigation_setting to SettingActivity::class.java
    )

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        findViewById<TextView>(R.id.navigation_home).setOnClickListener { showHome() }
        for ((id, screen) in screens) {
            findViewById<TextView>(id).setOnClickListener { startActivity(Intent(this, screen)) }
        }
        if (savedInstanceState == null) {
            showHome()
        }
    }

    private fun showHome() {
        // A second tap on home while the pager is already shown leaves it alone rather than
        // replacing it with a fresh PagerFragment.
        if (supportFragmentManager.findFragmentById(R.id.content) !is PagerFragment) {
            supportFragmentManager.beginTransaction()
                    .replace(R.id.content, PagerFragment.newInstance("home"))
                    .commit()
        }
    }

    /**
     * Marks the navigation item with this id as the selected one.
     */
    fun setNav(id: Int) {
        val navigation = findViewById<LinearLayout>(R.id.navigation)
        for (i in 0 until navigation.childCount) {
            val item = navigation.getChildAt(i) as TextView
            // Only the child whose id matches stays selected; an id that matches no child clears
            // them all.
            item.isSelected = item.id == id
            item.setTextColor(ContextCompat.getColor(this, if (item.isSelected) R.color.colorPrimary else R.color.navItem))
        }
    }

    override fun onFragmentInteraction(uri: Uri) {
    }
}
