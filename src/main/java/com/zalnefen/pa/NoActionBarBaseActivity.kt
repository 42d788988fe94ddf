package com.zalnefen.pa

import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.Toolbar

/**
 * Base of the screens whose theme has no action bar: initActionBar() puts the layout's toolbar in
 * its place, with the up arrow, so android.R.id.home reaches onOptionsItemSelected.
 */
open class NoActionBarBaseActivity : AppCompatActivity() {
    fun initActionBar() {
        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setDisplayShowHomeEnabled(true)
    }
}
