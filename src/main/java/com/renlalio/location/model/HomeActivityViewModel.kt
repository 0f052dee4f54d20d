package com.renlalio.location.model

import androidx.activity.ComponentActivity
import androidx.lifecycle.ViewModel
import com.renlalio.baselibrary.MyDialog2
import com.renlalio.baselibrary.utils.OneClickLogin

class HomeActivityViewModel(
    activity: ComponentActivity
) : ViewModel() {

    internal val oneClickLogin: OneClickLogin by lazy { OneClickLogin(activity) }

    /**
     * Built on first show only. Confirming starts the one-click login flow.
     */
    private val tipLoginDialog: MyDialog2 by lazy {
        MyDialog2(activity).apply {
            setTitle("请先登录账号")
            setContextText("您还未登录，请先登录")
            setConfirmText("去登录")
            setConfirmAction {
                oneClickLogin.getLoginToken()
            }
        }
    }

    fun showLoginDialog() {
        tipLoginDialog.show()
    }

}
