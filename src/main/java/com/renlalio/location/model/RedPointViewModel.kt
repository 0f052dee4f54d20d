/*
 * Fetches two server timestamps for the logged-in user, one for red packets and one for pictures,
 * and hands each to successAction as epoch milliseconds. The companion separately keeps a
 * last-update time per history type in SPUtil, with no tie to the network calls. Each request
 * method cancels its own earlier request before sending. It does nothing when no user info is
 * available. onCleared cancels both stored requests.
 */
package com.renlalio.location.model

import androidx.lifecycle.ViewModel
import com.android.volley.toolbox.StringRequest
import com.renlalio.baselibrary.bean.UserInfo2
import com.renlalio.baselibrary.network.LocationNetworkUtil
import com.renlalio.baselibrary.utils.SPUtil
import com.renlalio.baselibrary.utils.eLog
import com.renlalio.baselibrary.utils.iLog
import com.renlalio.location.activity.PositionHistoryListActivity
import org.json.JSONObject
import java.text.SimpleDateFormat
import java.util.Locale

/**
 * FileName: RedPointViewModel.kt
 * 红点管理ViewModel
 */

class RedPointViewModel : ViewModel() {

    companion object {
        /**
         * The key is this prefix followed by the history type's code, so types with different
         * codes never share a stored value.
         */
        private const val LAST_TIME = "last_time_red_"

        fun getLastUpdateTime(type: PositionHistoryListActivity.HistoryType): Long = SPUtil.getInstance().getLong(LAST_TIME + type.code)

        fun putLastUpdateTime(type: PositionHistoryListActivity.HistoryType, time: Long) {
            SPUtil.getInstance().putLong(LAST_TIME + type.code, time)
        }
    }

    private var redPacketRequest: StringRequest? = null
    private var pictureRequest: StringRequest? = null

    fun requestRedPacket(successAction: (Long) -> Unit, failAction: (String) -> Unit) {
        val userInfo = UserInfo2.getUserInfo()
        // With no user info the method returns without sending anything, and neither callback
        // fires, so a caller waiting for a result gets none.
        if (userInfo != null) {
            val userId = userInfo.user_id
            redPacketRequest?.cancel()
            redPacketRequest = LocationNetworkUtil.sendPostSecret("https://api.location-app.example/location/redbagpicture/redbagTime", params = mapOf<String, Any?>(
                    "user_id" to userId
            ), response = { response ->
                iLog(this@RedPointViewModel, response, "红包红点")
                try {
                    val jsonObject = JSONObject(response)
                    val code = jsonObject.getInt("code")

                    if (code == 200) {
                        // return@sendPostSecret leaves only the response lambda. A missing data
                        // field makes getString throw, which is handled by the catch below.
                        val dataStr = jsonObject.getString("data") ?: run {
                            failAction.invoke("红包红点时间获取失败")
                            return@sendPostSecret
                        }
                        // The pattern holds no zone, so the text is read in the device's default
                        // time zone.
                        val simpleDateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA)
                        // Text that does not match the pattern makes parse throw, and it is
                        // reported by the catch with the same message as the other failures.
                        val time = simpleDateFormat.parse(dataStr)?.time ?: run {
                            failAction.invoke("红包红点时间获取失败")
                            return@sendPostSecret
                        }

                        // The value is milliseconds since the epoch, taken from Date.time.
                        successAction.invoke(time)
                    } else {
                        failAction.invoke("红包红点时间获取失败")
                    }
                } catch (e: Exception) {
                    failAction.invoke("红包红点时间获取失败")
                    e.printStackTrace()
                }
            }, errorAction = { response ->
                failAction.invoke("红包红点时间获取失败")
                eLog(this@RedPointViewModel, response, "红包红点")
            })
        }
    }

    /**
     * Same flow as requestRedPacket, with its own stored request, endpoint and failure message, so
     * the two fetches can run at the same time without cancelling each other.
     */
    fun requestPicture(successAction: (Long) -> Unit, failAction: (String) -> Unit) {
        val userInfo = UserInfo2.getUserInfo()
        if (userInfo != null) {
            val userId = userInfo.user_id
            pictureRequest?.cancel()
            pictureRequest = LocationNetworkUtil.sendPostSecret("https://api.location-app.example/location/redbagpicture/pictureTime", params = mapOf<String, Any?>(
                    "user_id" to userId
            ), response = { response ->
                iLog(this@RedPointViewModel, response, "照片红点")
                try {
                    val jsonObject = JSONObject(response)
                    val code = jsonObject.getInt("code")

                    if (code == 200) {
                        val dataStr = jsonObject.getString("data") ?: run {
                            failAction.invoke("照片红点时间获取失败")
                            return@sendPostSecret
                        }
                        val simpleDateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA)
                        val time = simpleDateFormat.parse(dataStr)?.time ?: run {
                            failAction.invoke("照片红点时间获取失败")
                            return@sendPostSecret
                        }

                        successAction.invoke(time)
                    } else {
                        failAction.invoke("照片红点时间获取失败")
                    }
                } catch (e: Exception) {
                    failAction.invoke("照片红点时间获取失败")
                    e.printStackTrace()
                }
            }, errorAction = { response ->
                failAction.invoke("照片红点时间获取失败")
                eLog(this@RedPointViewModel, response, "照片红点")
            })
        }
    }

    /**
     * Both stored requests are cancelled so that no callback runs after the ViewModel is
     * discarded.
     */
    override fun onCleared() {
        super.onCleared()
        redPacketRequest?.cancel()
        pictureRequest?.cancel()
    }

}
