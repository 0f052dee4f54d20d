/*
 * A phone-number login screen. It shows an agreement notice with two tappable titles. Its buttons
 * drive LoginViewModel to request an SMS code and to bind the mobile with that code, or they hand
 * off to OneClickLogin. It observes UserInfo2 and closes as soon as a non-null user appears. The
 * code request shows the loading dialog and, on success, runs a 30-second countdown on a
 * background thread that posts each label change to the UI thread. Login goes ahead only after the
 * protocol toggle, the number and the code all pass their checks.
 */
package com.renlalio.baselibrary.ui

import android.content.Intent
import android.os.Bundle
import android.text.SpannableString
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import com.gyf.immersionbar.ImmersionBar
import com.renlalio.baselibrary.BaseConstant
import com.renlalio.baselibrary.PrivacyStatementActivity
import com.renlalio.baselibrary.R
import com.renlalio.baselibrary.bean.UserInfo2
import com.renlalio.baselibrary.dialog.loaddialog.LoadingDialog
import com.renlalio.baselibrary.model.LoginViewModel
import com.renlalio.baselibrary.utils.OneClickLogin
import com.renlalio.baselibrary.utils.clickStatistics
import com.renlalio.baselibrary.utils.toast
import kotlin.concurrent.thread

class PhoneLoginActivity : AppCompatActivity(R.layout.activity_phone_number_login_base) {

    public val loginViewModel by lazy {
        ViewModelProvider(this).get(LoginViewModel::class.java)
    }

    private val userId = UserInfo2.userInfo?.user_id

    /**
     * Created on the first tap of oneLogin, bound to this activity.
     */
    private val oneClickLogin by lazy {
        OneClickLogin(this)
    }

    /**
     * Shared by both requests; every success and failure callback below dismisses it.
     */
    public val loadingDialog by lazy {
        LoadingDialog(this).apply {
            setTitleText("请稍后...")
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        ImmersionBar.with(this)
            .statusBarDarkFont(true)
            .statusBarColor(android.R.color.transparent).init()
        // The observer is tied to this activity's lifecycle, and any non-null user info closes the
        // screen.
        UserInfo2.observe(this, Observer {
            if (it != null) {
                finish()
            }
        })
        val spannableStringBuilder = SpannableStringBuilder()
        val agreementString = SpannableString("《用户协议》")
        val agreementSpan: ClickableSpan = object : ClickableSpan() {
            override fun onClick(widget: View) {
                startActivity(AgreementContentActivity.getIntent(this@PhoneLoginActivity, AgreementType.fuwu))
            }

        }
        // The span covers the whole bracketed title, so a tap anywhere on it fires, and text
        // appended later does not extend it.
        agreementString.setSpan(agreementSpan, 0, agreementString.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)

        val privacyString = SpannableString("《隐私政策》")
        val privacySpan: ClickableSpan = object : ClickableSpan() {
            override fun onClick(widget: View) {
                startActivity(Intent(this@PhoneLoginActivity,PrivacyStatementActivity::class.java))
            }

        }
        privacyString.setSpan(privacySpan, 0, privacyString.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)

        findViewById<TextView>(R.id.agreement).text =
            spannableStringBuilder.append(SpannableString("登录即同意"))
                .append(agreementString)
                .append("和")
                .append(privacyString)
        // ClickableSpan taps are not delivered unless the TextView uses LinkMovementMethod.
        findViewById<TextView>(R.id.agreement).movementMethod = LinkMovementMethod.getInstance()
        initListener()
    }

    private fun initListener() {
        findViewById<ImageView>(R.id.goBack).setOnClickListener {
            finish()
        }
        // Toggles the agreement checkbox
        findViewById<LinearLayout>(R.id.protocol).setOnClickListener {
            // This selected state is the only record of consent, and toLogin refuses to proceed
            // while it is false.
            it.isSelected = !it.isSelected
        }
        findViewById<TextView>(R.id.oneLogin).setOnClickListener {
            oneClickLogin.getLoginToken()
            clickStatistics(BaseConstant.s10011_sms_quick_login_click)
        }
        findViewById<TextView>(R.id.getVerifyCode).setOnClickListener {
            // Only the length is checked: a 10-character entry shows a toast and returns before
            // the button is disabled or any request is sent.
            val phoneNumber = findViewById<EditText>(R.id.inputPhoneNumber).text.toString().also {
                if (it.length != 11) {
                    toast(this, "请输入11位的手机号")
                    return@setOnClickListener
                }
            }
            // Disabling first blocks a second request during the call; failure re-enables it, and
            // on success it stays off until the countdown ends.
            findViewById<TextView>(R.id.getVerifyCode).isEnabled = false
            loadingDialog.show()
            clickStatistics(BaseConstant.s10005_get_sms_code_click)
            loginViewModel.getVerifyCode(
                phoneNumber,
                success = {
                    toast(this, "验证码已成功发送到你的手机上")
                    clickStatistics(BaseConstant.s10006_get_sms_code_success)
                    loadingDialog.dismiss()
                    thread {
                        // Counts 30, 29, … 1, showing for example "30s后重新获取" and then sleeping one
                        // second, which is about 30 seconds in total; the view changes go through
                        // runOnUiThread because this loop runs off the main thread.
                        for (i in 30 downTo 1) {
                            runOnUiThread {
                                findViewById<TextView>(R.id.getVerifyCode).text = "${i}s后重新获取"
                            }
                            Thread.sleep(1000)
                        }
                        // Once the loop ends, the button is usable again with its original label.
                        runOnUiThread {
                            findViewById<TextView>(R.id.getVerifyCode).isEnabled = true
                            findViewById<TextView>(R.id.getVerifyCode).text = "获取验证码"
                        }
                    }

                }, failed = {
                    clickStatistics(BaseConstant.s10007_get_sms_code_failed)
                    loadingDialog.dismiss()
                    findViewById<TextView>(R.id.getVerifyCode).isEnabled = true
                    toast(this, "验证码发送失败，$it")
                }
            )
        }
        // The checks run in order (consent, then number, then code), and the first one that fails
        // shows a toast and stops the click.
        findViewById<TextView>(R.id.toLogin).setOnClickListener {
            findViewById<LinearLayout>(R.id.protocol).also {
                if (!it.isSelected) {
                    toast(this, "请先同意用户协议")
                    return@setOnClickListener
                }
            }
            val phoneNumber = findViewById<EditText>(R.id.inputPhoneNumber).text.toString().also {
                if (it.length != 11) {
                    toast(this, "请输入11位的手机号")
                    return@setOnClickListener
                }
            }
            val verifyCode =
                findViewById<EditText>(R.id.inputVerifyCode).text.toString().also {
                    // isBlank also rejects input that is only whitespace, not just empty input.
                    if (it.isBlank()) {
                        toast(this, "请输入验证码")
                        return@setOnClickListener
                    }
                }
            loadingDialog.show()
            clickStatistics(BaseConstant.s10008_sms_login_click)
            // Success closes the screen directly, while failure shows whatever message the failed
            // callback supplies.
            loginViewModel.bindMobile(
                phoneNumber,
                verifyCode,
                success = {
                    clickStatistics(BaseConstant.s10009_sms_login_success)
                    loadingDialog.dismiss()
                    finish()
                },
                failed = {
                    clickStatistics(BaseConstant.s10010_sms_login_failed)
                    loadingDialog.dismiss()
                    toast(this, it)
                }
            )
        }
    }
}
