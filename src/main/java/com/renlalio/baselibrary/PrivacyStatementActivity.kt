package com.renlalio.baselibrary

import android.os.Bundle
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.gyf.immersionbar.ImmersionBar

/**
 * 隐私政策，与协议预览共用布局
 */
class PrivacyStatementActivity : AppCompatActivity(R.layout.activity_agreement_content_base) {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        ImmersionBar.with(this).init()
        findViewById<TextView>(R.id.titleText).text = "隐私政策"
        findViewById<TextView>(R.id.agreementContent).text = getString(R.string.privacyStatement)
        findViewById<ImageView>(R.id.goBack).setOnClickListener {
            finish()
        }
    }
}
