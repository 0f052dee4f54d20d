/*
 * Shows an agreement's text on a full-screen page. Callers build the launch Intent through
 * getIntent, which stores the enum's name as an extra, and onCreate reads that name back to pick
 * the title and the text.
 */
package com.renlalio.baselibrary.ui

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.gyf.immersionbar.ImmersionBar
import com.renlalio.baselibrary.R

/**
 * 协议预览
 */
class AgreementContentActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_agreement_content_base)
        ImmersionBar.with(this).init()
        // A missing extra falls back to fuwu, but a name that matches no AgreementType makes
        // valueOf throw.
        val type =
            intent.getStringExtra(TYPE_KEY)?.let { AgreementType.valueOf(it) } ?: AgreementType.fuwu
        // Only fuwu fills in content; any other type leaves the title and text as the layout
        // defines them.
        when (type) {
            AgreementType.fuwu -> {
                findViewById<TextView>(R.id.titleText).text = "服务协议"
                fuwu()
            }
            else -> {}
        }
        findViewById<ImageView>(R.id.goBack).setOnClickListener {
            finish()
        }
    }

    private fun fuwu() {
        // The userAgreement string gets the app's label and the company name as its two format
        // arguments.
        findViewById<TextView>(R.id.agreementContent).text = getString(
            R.string.userAgreement,
            this.packageManager.getApplicationLabel(applicationInfo),
            COMPANY_NAME
        )
    }

    companion object {
        private const val TYPE_KEY = "agreement_flag"
        private const val COMPANY_NAME = "星河示范企业"

        fun getIntent(context: Context?, type: AgreementType): Intent {
            return Intent(context, AgreementContentActivity::class.java).apply {
                putExtra(TYPE_KEY, type.name)
            }
        }
    }
}
