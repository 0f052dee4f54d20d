/*
 * Asks the user to accept the service agreement and privacy policy before use, and records that
 * acceptance through SPUtil. onCreate turns two bracketed titles inside tip2 into links, and each
 * link opens its own document page. Tapping sure saves the flag, returns RESULT_OK and closes the
 * page, while cancel only closes it, so the caller gets the default canceled result. isAgreement
 * lets callers check the stored flag.
 */
package com.renlalio.baselibrary.ui

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.text.SpannableString
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.gyf.immersionbar.ImmersionBar
import com.renlalio.baselibrary.PrivacyStatementActivity
import com.renlalio.baselibrary.R
import com.renlalio.baselibrary.utils.SPUtil

class OpenAgreementActivity : AppCompatActivity(R.layout.activity_agreement) {
    private val fuwu by lazy { SpannableString("《服务协议》") }
    private val yinsi by lazy { SpannableString("《隐私政策》") }
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        ImmersionBar.with(this).statusBarColor(android.R.color.transparent).statusBarDarkFont(true).init()
        // The span covers the whole title, so a tap anywhere on it opens the service agreement
        // page.
        fuwu.setSpan(object : ClickableSpan() {
            override fun onClick(widget: View) {
                startActivity(AgreementContentActivity.getIntent(this@OpenAgreementActivity, AgreementType.fuwu))
            }
        }, 0, fuwu.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)

        yinsi.setSpan(object : ClickableSpan() {
            override fun onClick(widget: View) {
                //跳转到 PrivacyStatementActivity
               startActivity(
                    Intent(
                        this@OpenAgreementActivity,
                        PrivacyStatementActivity::class.java
                    )
                )
            }
        }, 0, yinsi.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        findViewById<TextView>(R.id.tip2).text = SpannableStringBuilder().append("请您在使用前仔细阅读").append(fuwu).append("和")
            .append(yinsi)
        // Without LinkMovementMethod the TextView would not pass taps on to the ClickableSpans.
        findViewById<TextView>(R.id.tip2).movementMethod=LinkMovementMethod.getInstance()
        findViewById<TextView>(R.id.sure).setOnClickListener {
            // The flag is stored before the page finishes, so isAgreement reports true on the next
            // check.
            putAgreement()
            setResult(Activity.RESULT_OK)
            finish()
        }
        findViewById<TextView>(R.id.cancel).setOnClickListener {
            finish()
        }
    }


    companion object {
        private const val AGREEMENT_KEY = "AGREEMENT_KEY"
        /**
         * Reads the boolean that putAgreement sets to true; nothing in this class ever resets it.
         */
        fun isAgreement() = SPUtil.getInstance().getBoolean(AGREEMENT_KEY)
        private fun putAgreement() {
            SPUtil.getInstance().putBoolean(AGREEMENT_KEY, true)
        }
    }
}
