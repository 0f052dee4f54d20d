// Stand-in for the carrier one-click login (a sign-in service that can't be had here): the
// service is never available, so every request falls back to SMS login.
package com.renlalio.baselibrary.utils

import android.content.Intent
import androidx.activity.ComponentActivity
import com.renlalio.baselibrary.ui.PhoneLoginActivity

class OneClickLogin(private val activity: ComponentActivity) {

    fun getLoginToken() {
        iLog(this, "一键登录不可用，使用验证码登录", "一键登录")
        if (activity is PhoneLoginActivity) {
            toast(activity, "一键登录不可用，请使用验证码登录")
        } else {
            activity.startActivity(Intent(activity, PhoneLoginActivity::class.java))
        }
    }
}
