/*
 * Membership gates for activities. vipFun runs an action only for a logged-in user who is VIP, or
 * when free use is switched on. Otherwise it sends the user to login or to the membership page.
 * toSeeFriendTrack and openVip build on the same login and switch checks.
 */
package com.renlalio.location

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import androidx.activity.ComponentActivity
import com.renlalio.baselibrary.bean.UserInfo2
import com.renlalio.baselibrary.bean.ad.PagerEnum
import com.renlalio.baselibrary.ui.PhoneLoginActivity
import com.renlalio.baselibrary.utils.OneClickLogin
import com.renlalio.baselibrary.utils.toast
import com.renlalio.location.activity.FriendTrackActivity
import com.renlalio.location.activity.OpenMemberActivity
import com.renlalio.location.activity.OpenMemberActivity_old
import com.renlalio.location.bean.UserBean

fun ComponentActivity.toSeeFriendTrack(userBean: UserBean){
    vipFun {
        // Even a VIP needs the other user's consent; without it, a notice with a dismiss-only
        // button is shown.
        if (userBean.seePermission()){
            startActivity(FriendTrackActivity.getIntent(this,userBean.user_id))
        }else{
            AlertDialog.Builder(this)
                .setMessage(
                    "抱歉，您没有权限查看对方的轨迹，请联系对方，允许您查看对方轨迹。"
                )
                .setPositiveButton("确认"
                ) { _, _ ->

                }
                .show()
        }

    }
}

fun ComponentActivity.vipFun(action:()->Unit){
    val userInfo = UserInfo2.userInfo
    if (userInfo == null){
        // The action is dropped here, not run after login, so the caller has to trigger it again.
        OneClickLogin(this).getLoginToken()
    }else{
        if (PagerEnum.freeuseSwitch || userInfo.isVip()){
            action()
        }else{
            // The switch picks the new or old membership page; openVip makes the same choice.
            if (PagerEnum.payAndFriendsNewSwitch){
                startActivity(Intent(this,OpenMemberActivity::class.java))
            }else{
                startActivity(Intent(this,OpenMemberActivity_old::class.java))
            }

        }
    }

}
/**
 * 开通会员数据
 */
fun Activity.openVip() {
    val userInfo = UserInfo2.userInfo
    if (userInfo == null) {
        // One-click login needs a ComponentActivity, so any other Activity falls back to the phone
        // login screen.
        if (this is ComponentActivity) OneClickLogin(this).getLoginToken()
        else startActivity(Intent(this, PhoneLoginActivity::class.java))
    } else {
        if (userInfo.isPermanentVip()) {
            toast(this, "您已经是永久会员")
        } else {
            if (PagerEnum.payAndFriendsNewSwitch){
                startActivity(Intent(this,OpenMemberActivity::class.java))
            }else{
                startActivity(Intent(this,OpenMemberActivity_old::class.java))
            }

        }
    }
}
