/*
 * Shows the place-type pay prompt to non-VIP users at two moments: once when the home activity
 * first starts after launch, and afterwards when the app returns to the foreground after being
 * away longer than the configured threshold. init must be called to register the listener, and
 * until the home activity starts isOpenApp stays true, so foreground returns are ignored.
 */
package com.renlalio.location.dialog

import android.app.Activity

import com.renlalio.baselibrary.BaseConstant
import com.renlalio.baselibrary.LifecycleCallbacks
import com.renlalio.baselibrary.bean.UserInfo2
import com.renlalio.baselibrary.bean.ad.PagerEnum
import com.renlalio.location.openVip

object EnterAppPayDialogUtil {
    //是否首次打开
    private var isOpenApp = true
    private var TIME = 600000L
    private val appEnterQuitListener = object : LifecycleCallbacks.AppEnterQuit {
        override fun enterForeground(activity: Activity, time: Long) {
            if (isOpenApp) {
                return
            }
            // The threshold is refreshed from the configured seconds on every return. For example,
            // 600 gives 600000, which is then compared with time.
            TIME = PagerEnum.alertSwitch.time * 1000L
            if (time > TIME) {
               showPayTipDialog(activity)
            }
        }
        override fun onActivityStarted(activity: Activity) {
            if (!isOpenApp){
                return
            }
           if (isOpenApp && activity::class.java == BaseConstant.homeActivityCls) {
                isOpenApp = false
               showPayTipDialog(activity)
            }
        }
    }

    fun init() {
        LifecycleCallbacks.instance.addEnterQuitListener(appEnterQuitListener)
    }

    private fun showPayTipDialog(activity:Activity) {
        val userInfo = UserInfo2.userInfo
        if (userInfo != null && !userInfo.isVip() && PagerEnum.alertSwitch.state) {
            PayTipDialog(
                activity,
                PayTipDialog.PayTipType.place
            ).apply {
                nextBtnAction = showPayTipAction(activity)
            }.show()

        }
    }

    /**
     * 付费提示的下一步：开通会员
     */
    private fun showPayTipAction(activity: Activity): () -> Unit = {
        activity.openVip()
    }
}
