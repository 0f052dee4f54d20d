package com.renlalio.location.model

import androidx.activity.ComponentActivity
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.ViewModel
import com.renlalio.baselibrary.MyDialog2
import com.renlalio.baselibrary.utils.OneClickLogin

/**
 * The fragments' factories build it through this constructor. It keeps no activity: the model
 * outlives its screen when that is recreated, so the screen that asks is handed in at each show.
 */
class HomeActivityViewModel(
    activity: ComponentActivity
) : ViewModel() {

    /**
     * Built on first show for the screen that asks, and closed and dropped at that screen's
     * destroy. Confirming starts the one-click login flow.
     */
    private var tipLoginDialog: MyDialog2? = null

    fun showLoginDialog(activity: ComponentActivity) {
        (tipLoginDialog ?: MyDialog2(activity).apply {
            setTitle("请先登录账号")
            setContextText("您还未登录，请先登录")
            setConfirmText("去登录")
            setConfirmAction {
                OneClickLogin(activity).getLoginToken()
            }
            tipLoginDialog = this
            activity.lifecycle.addObserver(LifecycleEventObserver { _, event ->
                if (event == Lifecycle.Event.ON_DESTROY) {
                    tipLoginDialog?.dismiss()
                    tipLoginDialog = null
                }
            })
        }).show()
    }

}
