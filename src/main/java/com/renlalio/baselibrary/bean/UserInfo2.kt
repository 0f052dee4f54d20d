/*
 * Holds the signed-in user's membership record and decides VIP and super-VIP status by comparing
 * expiry times with the server clock. Records come from JSON via Gson, either read back from
 * SPUtil storage or fetched from the vip-info endpoint, and are published through one shared
 * MutableLiveData that all companion queries read. Until visitorLogin or updateUserInfo has set
 * it, those queries see no user. Expiry and server times are parsed lazily and cached on the
 * instance.
 */
package com.renlalio.baselibrary.bean

import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import com.google.gson.Gson
import com.renlalio.baselibrary.bean.ad.PagerEnum
import com.renlalio.baselibrary.network.LocationNetworkUtil
import com.renlalio.baselibrary.utils.PushHelper
import com.renlalio.baselibrary.utils.SPUtil
import com.renlalio.baselibrary.utils.iLog
import org.json.JSONObject
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

/**
 * 用户信息
 */
data class UserInfo2(
    val user_id: Int,
    val user_mobile: String,
    val user_vipLevel: Int,
    val user_vipExpire: String
){
    var redbag_level = "0"
    var redbag_expire = "2022-12-02 21:50:47"
    var server_time: String? = null
    /**
     * Zero means not yet computed, so the string is parsed again on each read until a nonzero time
     * is cached.
     */
    var vipExpire: Long = 0
        get() {
            if (field == 0L){
                field = getVipDate()
            }
            return field
        }
        private set
    var serverTimeMillis: Long = 0
        get() {
            if (field == 0L){
                field = getServiceDate()
            }
            return field
        }
        private set
    var superVipExpire: Long = 0
        get() {
            if (field == 0L){
                field = getSuperVipDate()
            }
            return field
        }
        private set

    /**
     * Parses in the device's default time zone, so the same string gives different epoch
     * milliseconds on devices in other zones.
     */
    private fun getVipDate(): Long {
       return SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA)
            .parse(user_vipExpire)?.time ?: 0
    }

    private fun getSuperVipDate(): Long {
        return SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA)
            .parse(redbag_expire)?.time ?: 0
    }

    private fun getServiceDate(): Long {
        // The local copy lets the nullable var be smart-cast. Without server_time the device clock
        // is used instead.
        val server_time = server_time
        if (server_time != null){
            return SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA)
                .parse(server_time)?.time ?: System.currentTimeMillis()
        }
        return System.currentTimeMillis()
    }

    /**
     * Compares against device time plus one year, not serverTimeMillis: an expiry 13 months ahead
     * counts as permanent, one 11 months ahead does not.
     */
    fun isPermanentVip(): Boolean {
        val instance = Calendar.getInstance()
        instance.set(Calendar.YEAR, instance.get(Calendar.YEAR)+1)
        return vipExpire > instance.timeInMillis
    }

    /**
     * 用户是否为vip
     */
    fun isVip(): Boolean {
        // Uses the server's clock, so changing the device clock does not extend membership.
        return vipExpire > serverTimeMillis
    }

    /**
     * 用户是否为svip
     */
    fun isSuperVip(): Boolean {
        return superVipExpire > serverTimeMillis
    }

    companion object{
        private const val USER_INFO_DATA = "user_info_data"
        val userInfoLiveData = MutableLiveData<UserInfo2?>(null)

        val userInfo: UserInfo2?
            @JvmName("userInfo") get() = getUserInfo()

        fun observe(owner: LifecycleOwner, observer: Observer<UserInfo2?>){
            userInfoLiveData.observe(owner, observer)
        }

        fun logOut(){
            SPUtil.getInstance().putString(USER_INFO_DATA, "")
            // setValue must run on the main thread. The companion queries return null at once.
            userInfoLiveData.value = null
        }

        fun isVip(): Boolean {
            val userInfo = getUserInfo()
            // Also true with no user when the free-use switch or trial period is on.
            return (userInfo?.isVip() ?: false) || PagerEnum.freeuseSwitch || PagerEnum.trialTime()
        }

        fun isSuperVip(): Boolean {
            val userInfo = getUserInfo()
            return (userInfo?.isSuperVip() ?: false) || PagerEnum.freeuseSwitch || PagerEnum.trialTime()
        }

        fun getUserInfo(): UserInfo2? {
            return userInfoLiveData.value
        }

        /**
         * Loads the stored record first, then posts its id and mobile, or 0 and an empty string,
         * to the server.
         */
        fun visitorLogin() {
            initLocalUserInfo()
            val userInfo = getUserInfo()
            var mobile = ""
            var userId = 0
            if (userInfo != null){
                mobile = userInfo.user_mobile
                userId = userInfo.user_id
            }
            val map = mapOf(
                "user_id" to userId,
                "mobile" to mobile
            )

                LocationNetworkUtil.sendPostSecret("http://api.example/location/charge/vipInfo",
                    map, { response ->
                        // 刷新服务端的用户信息，如支付后的会员有效期
                        try {
                            val json = JSONObject(response)
                            // Only a 200 code replaces the record. Parse errors are swallowed and
                            // the failure callback does nothing.
                            if (json.getInt("code") == 200) updateUserInfo(json.getJSONObject("data").toString())
                        } catch (_: Exception) {
                        }
                    }, { })

        }

        fun updateUserInfo(userInfo: String) {
            // Storage gets the raw string before parsing, so it keeps JSON even if Gson fails.
            SPUtil.getInstance().putString(USER_INFO_DATA, userInfo)
            val gson = Gson()
            try {
                val info = gson.fromJson(userInfo, UserInfo2::class.java)
                // postValue allows background threads, but getUserInfo returns the old record
                // until the main thread applies it.
                userInfoLiveData.postValue(info)
                val deviceToken = PushHelper.deviceToken
                iLog(this, userInfo, "更新用户信息")
                if (null != deviceToken) {
                    PushHelper.requestPushDeviceToken(info.user_id, deviceToken)
                }
            } catch (e: Exception){
                e.printStackTrace()
            }

        }

        private fun initLocalUserInfo() {
            val userInfo = SPUtil.getInstance().getString(USER_INFO_DATA)
            val gson = Gson()
            try {
                // Returns early when Gson yields null, as it does for the empty string logOut
                // stores.
                val info = gson.fromJson(userInfo, UserInfo2::class.java)?:return
                userInfoLiveData.value = info
                val deviceToken = PushHelper.deviceToken
                if (null != deviceToken) {
                    PushHelper.requestPushDeviceToken(info.user_id, deviceToken)
                }
                iLog(this, userInfo, "用户信息")
            } catch (_: Exception){

            }
        }
    }

}
