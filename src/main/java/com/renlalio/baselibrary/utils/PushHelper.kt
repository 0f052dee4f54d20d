package com.renlalio.baselibrary.utils

import android.content.Context
import com.renlalio.baselibrary.BaseConstant
import com.renlalio.baselibrary.network.LocationNetworkUtil
import com.umeng.commonsdk.UMConfigure

object PushHelper {
    /**
     * Set by a push service once the device is registered; none is served here, so it stays null.
     */
    var deviceToken: String? = null

    fun init(context: Context) {
        UMConfigure.init(context, "YOUR_UMENG_APPKEY", BaseConstant.channel, UMConfigure.DEVICE_TYPE_PHONE, "")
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
