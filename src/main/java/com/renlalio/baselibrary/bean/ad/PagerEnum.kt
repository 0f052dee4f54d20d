package com.renlalio.baselibrary.bean.ad

import com.renlalio.baselibrary.bean.UserInfo2
import com.renlalio.baselibrary.network.LocationNetworkUtil
import com.renlalio.baselibrary.utils.SPUtil
import org.json.JSONObject

/**
 * 后台下发的功能开关，默认全部关闭，由 AdUtil.askADConfig 更新
 */
object PagerEnum {
    private const val TRIAL_EXPIRE_KEY = "trial_expire_k"

    //免费使用
    var freeuseSwitch = false

    //新版会员页与加好友页
    var payAndFriendsNewSwitch = false

    //付费提示弹窗，time 为回到前台后再次弹出的间隔，单位秒
    val alertSwitch = Switch(time = 600)

    //试用按钮
    val freetrialSwitch = Switch()

    class Switch(var state: Boolean = false, var time: Int = 0)

    fun trialExpireTime(): Long = SPUtil.getInstance().getLong(TRIAL_EXPIRE_KEY, 0)

    /**
     * 试用是否进行中
     */
    fun trialTime(): Boolean = System.currentTimeMillis() < trialExpireTime()

    /**
     * 向后台申请试用，每个用户一次；结果 (是否成功, 提示)
     */
    fun tryTrial(action: (Boolean, String) -> Unit) {
        val userInfo = UserInfo2.getUserInfo() ?: return action(false, "请先登录")
        LocationNetworkUtil.sendPostSecret("http://api.example/location/charge/freeTrial",
            mapOf("user_id" to userInfo.user_id), {
                try {
                    val json = JSONObject(it)
                    if (json.getInt("code") == 200) {
                        SPUtil.getInstance().putLong(TRIAL_EXPIRE_KEY, json.getJSONObject("data").getLong("expire_time"))
                        action(true, json.getString("msg"))
                    } else {
                        action(false, json.getString("msg"))
                    }
                } catch (e: Exception) {
                    action(false, "试用开通失败")
                }
            }, {
                action(false, "试用开通失败")
            })
    }
}
