package com.renlalio.location.model

import androidx.lifecycle.ViewModel
import com.android.volley.toolbox.StringRequest
import com.google.gson.Gson
import com.renlalio.baselibrary.network.LocationNetworkUtil
import com.renlalio.baselibrary.utils.SPUtil
import com.renlalio.baselibrary.utils.eLog
import com.renlalio.baselibrary.utils.iLog
import com.renlalio.location.bean.MessageBean
import com.renlalio.location.fragment.MessageFragment
import org.json.JSONObject

/**
 * 消息列表与好友申请的处理；列表请求按类型分开，互不取消
 */
class MessageViewModel : ViewModel() {
    private val gson = Gson()
    private val messageRequests = mutableMapOf<MessageFragment.MessageType, StringRequest>()
    private var agree: StringRequest? = null
    private var reject: StringRequest? = null

    fun requestMessage(
        type: MessageFragment.MessageType,
        userId: Int,
        page: Int,
        successAction: (List<MessageBean>) -> Unit,
        failAction: (String) -> Unit
    ) {
        messageRequests[type]?.cancel()
        messageRequests[type] = LocationNetworkUtil.sendPostSecret("http://position.example/location/notice/noticeList",
            mapOf("user_id" to userId, "type" to type.id, "page" to page, "size" to PAGE_SIZE), { result ->
                iLog(this, result, "消息列表")
                try {
                    val jsonObject = JSONObject(result)
                    if (jsonObject.getInt("code") == 200) {
                        val jsonArray = jsonObject.getJSONArray("data")
                        successAction((0 until jsonArray.length()).map {
                            gson.fromJson(jsonArray.getString(it), MessageBean::class.java)
                        })
                    } else {
                        failAction(jsonObject.getString("msg"))
                    }
                } catch (e: Exception) {
                    failAction("获取消息失败")
                    e.printStackTrace()
                }
            }, { error ->
                failAction("获取消息失败")
                eLog(this, error, "消息列表")
            })
    }

    /**
     * 同意好友申请，双方成为好友
     */
    fun requestAgree(userId: Int, msgId: Int, senderId: Int, successAction: () -> Unit, failAction: (String) -> Unit) {
        agree?.cancel()
        agree = sendHandle("http://position.example/location/notice/agreeInvite",
            mapOf("user_id" to userId, "notice_id" to msgId, "fred_id" to senderId), successAction, failAction)
    }

    fun requestReject(userId: Int, msgId: Int, successAction: () -> Unit, failAction: (String) -> Unit) {
        reject?.cancel()
        reject = sendHandle("http://position.example/location/notice/refuseInvite",
            mapOf("user_id" to userId, "notice_id" to msgId), successAction, failAction)
    }

    private fun sendHandle(url: String, params: Map<String, Any>, successAction: () -> Unit, failAction: (String) -> Unit) =
        LocationNetworkUtil.sendPostSecret(url, params, { result ->
            iLog(this, result, "处理好友申请")
            try {
                val jsonObject = JSONObject(result)
                if (jsonObject.getInt("code") == 200) successAction() else failAction(jsonObject.getString("msg"))
            } catch (e: Exception) {
                failAction("处理失败")
            }
        }, { error ->
            failAction("处理失败")
            eLog(this, error, "处理好友申请")
        })

    override fun onCleared() {
        super.onCleared()
        messageRequests.values.forEach { it.cancel() }
        agree?.cancel()
        reject?.cancel()
    }

    companion object {
        private const val PAGE_SIZE = 20
        private const val OLD_COUNT_TIME_KEY = "msg_old_count_time"

        /**
         * 记录已查看消息的最新时间
         */
        fun updateOldCount(time: Long) {
            if (time > SPUtil.getInstance().getLong(OLD_COUNT_TIME_KEY)) {
                SPUtil.getInstance().putLong(OLD_COUNT_TIME_KEY, time)
            }
        }
    }
}
