package com.renlalio.baselibrary.ui

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.webkit.WebView
import androidx.appcompat.app.AppCompatActivity
import com.renlalio.baselibrary.R
import com.renlalio.baselibrary.widget.ActionBar

/**
 * 网页浏览，页面地址与标题由 Intent 传入
 */
class WebViewActivity : AppCompatActivity(R.layout.activity_web_view) {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        findViewById<ActionBar>(R.id.myActionBar).setTitle(intent.getStringExtra(TITLE_KEY) ?: "")
        findViewById<WebView>(R.id.webView).loadUrl(intent.getStringExtra(URL_KEY) ?: return)
    }

    companion object {
        private const val URL_KEY = "url_k"
        private const val TITLE_KEY = "title_k"

        /**
         * 定位协议，页面随应用打包在 assets 中
         */
        fun getLocationProtocolIntent(context: Context): Intent {
            return Intent(context, WebViewActivity::class.java).apply {
                putExtra(URL_KEY, "file:///android_asset/location_protocol.html")
                putExtra(TITLE_KEY, "定位协议")
            }
        }
    }
}
