package com.renlalio.baselibrary.utils

import android.content.Context
import com.renlalio.baselibrary.BaseConstant
import com.renlalio.baselibrary.network.LocationNetworkUtil
import com.umeng.commonsdk.UMConfigure
import com.umeng.message.PushAgent
import com.umeng.message.UPushRegisterCallback

object PushHelper {
    /**
     * The push service's token for this device, kept once init's registration succeeds.
     */
    var deviceToken: String? = null

    fun init(context: Context) {
        UMConfigure.init(context, "YOUR_UMENG_APPKEY", BaseConstant.channel, UMConfigure.DEVICE_TYPE_PHONE, "")
        PushAgent.getInstance(context).register(object : UPushRegisterCallback {
            override fun onSuccess(deviceToken: String) {
                PushHelper.deviceToken = deviceToken
                iLog(this@PushHelper, deviceToken, "推送注册")
            }
        })
    }

    /**
     * 上传推送设备号
     */
    fun requestPushDeviceToken(userId: Int, token: String) {
        LocationNetworkUtil.sendPostSecret("http://api.example/location/user/pushToken",
            mapOf("user_id" to userId, "device_token" to token), {
                iLog(this, it, "推送设备号")
            }, {
                eLog(this, it, "推送设备号")
            })
    }
}
