package com.zalnefen.pa

import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.view.MenuItem
import android.webkit.WebView

/**
 * Shows the article of the "feedId" extra, which comes as a String or an Int, from the host that
 * serves the "cateId" extra's category.
 */
class ArticleDetail : AppCompatActivity() {
    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        if (item?.itemId == android.R.id.home) {
            finish()
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_article_detail)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        val feedId = intent.extras?.get("feedId")
        val host = if (Config.isDttCategory(intent.getStringExtra("cateId") ?: "")) Config.HOST_DTT else Config.HOST_PA
        findViewById<WebView>(R.id.article_web).loadUrl("http://$host/feeds/$feedId")
    }
}
