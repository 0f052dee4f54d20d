package com.renlalio.baselibrary.bean.ad

import com.renlalio.baselibrary.BaseConstant
import com.renlalio.baselibrary.network.LocationNetworkUtil
import com.renlalio.baselibrary.utils.eLog
import com.renlalio.baselibrary.utils.iLog
import org.json.JSONObject

/**
 * 广告与功能开关配置；不展示广告，只取开关
 */
object AdUtil {

    fun askADConfig() {
        LocationNetworkUtil.sendPostSecret("http://api.example/location/config/switchList",
            mapOf("platform" to BaseConstant.channel, "version" to BaseConstant.versionName), {
                iLog(this, it, "开关配置")
                try {
                    val data = JSONObject(it).getJSONObject("data")
                    PagerEnum.freeuseSwitch = data.getBoolean("freeuse_switch")
                    PagerEnum.payAndFriendsNewSwitch = data.getBoolean("pay_friends_new_switch")
                    data.getJSONObject("alert_switch").let { alert ->
                        PagerEnum.alertSwitch.state = alert.getBoolean("state")
                        PagerEnum.alertSwitch.time = alert.getInt("time")
                    }
                    data.getJSONObject("freetrial_switch").let { trial ->
                        PagerEnum.freetrialSwitch.state = trial.getBoolean("state")
                    }
                } catch (e: Exception) {
                    eLog(this, e.stackTraceToString(), "开关配置")
                }
            }, {
                eLog(this, it, "开关配置")
            })
    }
}
