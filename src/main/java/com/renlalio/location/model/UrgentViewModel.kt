/*
 * Wraps four emergency-contact calls to the server (fetch the list, add a number, delete a number,
 * send a help message) behind callbacks for the caller. Each method cancels its own previous
 * request, sends a new POST through LocationNetworkUtil.sendPostSecret, and keeps the returned
 * request in a field. Every JSON reply is parsed the same way: code 200 calls successAction, any
 * other code passes the server's "msg" to failAction, and a parse exception or a network error
 * passes a fixed message instead. onCleared cancels whatever requests are still held.
 */
package com.renlalio.location.model

import androidx.lifecycle.ViewModel
import com.android.volley.toolbox.StringRequest
import com.google.gson.Gson
import com.renlalio.baselibrary.network.LocationNetworkUtil
import com.renlalio.baselibrary.utils.eLog
import com.renlalio.baselibrary.utils.iLog
import com.renlalio.location.bean.UrgentBean
import org.json.JSONObject

class UrgentViewModel : ViewModel() {

    /**
     * A single Gson instance is reused to turn each element of the list response into an
     * UrgentBean.
     */
    private val gson = Gson()
    /**
     * Each of these four fields holds the latest request of one kind, so a repeated call and
     * onCleared can cancel it; the four kinds never cancel one another.
     */
    private var getUrgentList: StringRequest? = null
    private var addUrgentList: StringRequest? = null
    private var deletedUrgentList: StringRequest? = null
    private var sendHelp: StringRequest? = null

    fun requestGetUrgentList(
        userId: Int,
        successAction: (List<UrgentBean>) -> Unit,
        failAction: (String) -> Unit
    ) {
        // Volley does not deliver a cancelled request's response, so when calls overlap only the
        // newest list request reaches the callbacks.
        getUrgentList?.cancel()
        getUrgentList = LocationNetworkUtil.sendPostSecret(
            "http://position.example/location/urgency/fastLinkmanList",
            mapOf("user_id" to userId), {
                iLog(this, it, "紧急联系人列表")
                try {
                    val jsonObject = JSONObject(it)
                    // "msg" is read before "code" is checked, so a reply without "msg" lands in
                    // the catch block even when its code is 200.
                    val msg = jsonObject.getString("msg")
                    when (jsonObject.getInt("code")) {
                        200 -> {
                            val list = ArrayList<UrgentBean>()
                            // Each element is read as a JSON string and mapped on its own; for
                            // example, a data array of three objects yields a list of three beans.
                            // If any element fails, the catch block reports the fixed message and
                            // successAction is never called.
                            val jsonArray = jsonObject.getJSONArray("data")
                            for (index in 0 until jsonArray.length()) {
                                list.add(
                                    gson.fromJson(
                                        jsonArray.getString(index),
                                        UrgentBean::class.java
                                    )
                                )
                            }
                            successAction.invoke(list)
                        }
                        else -> {
                            failAction.invoke(msg)
                        }
                    }
                } catch (e: Exception) {
                    failAction.invoke("获得紧急联系人列表失败")
                    e.printStackTrace()
                }


            }, {
                // This is the error listener, which is reached when the request itself fails
                // rather than when the server replies with a non-200 code.
                failAction.invoke("获得紧急联系人列表失败")
                eLog(this, it, "紧急联系人列表")
            })
    }

    fun requestAddUrgent(
        userId: Int,
        phoneNumber: String,
        successAction: () -> Unit,
        failAction: (String) -> Unit
    ) {
        addUrgentList?.cancel()
        addUrgentList = LocationNetworkUtil.sendPostSecret(
            "http://position.example/location/urgency/addFastLinkman",
            mapOf("user_id" to userId, "fred_phone" to phoneNumber), {
                iLog(this, it, "增加紧急联系人")
                try {
                    val jsonObject = JSONObject(it)
                    val msg = jsonObject.getString("msg")
                    when (jsonObject.getInt("code")) {
                        200 -> {
                            successAction.invoke()
                        }
                        else -> {
                            failAction.invoke(msg)
                        }
                    }
                } catch (e: Exception) {
                    failAction.invoke("增加紧急联系人失败")
                    e.printStackTrace()
                }
            }, {
                failAction.invoke("增加紧急联系人失败")
                eLog(this, it, "增加紧急联系人")
            })
    }

    fun requestDeleteUrgent(
        userId: Int,
        phoneNumber: String,
        successAction: () -> Unit,
        failAction: (String) -> Unit
    ) {
        deletedUrgentList?.cancel()
        deletedUrgentList = LocationNetworkUtil.sendPostSecret(
            "http://position.example/location/urgency/deleFastLinkman",
            mapOf("user_id" to userId, "fred_phone" to phoneNumber), {
                iLog(this, it, "删除紧急联系人")
                try {
                    val jsonObject = JSONObject(it)
                    val msg = jsonObject.getString("msg")
                    when (jsonObject.getInt("code")) {
                        200 -> {
                            successAction.invoke()
                        }
                        else -> {
                            failAction.invoke(msg)
                        }
                    }
                } catch (e: Exception) {
                    failAction.invoke("删除紧急联系人失败")
                    e.printStackTrace()
                }
            }, {
                failAction.invoke("删除紧急联系人失败")
                eLog(this, it, "删除紧急联系人")
            })
    }

    fun requestSendHelp(
        userId: Int,
        successAction: () -> Unit,
        failAction: (String) -> Unit
    ) {
        sendHelp?.cancel()
        // The help message sends only user_id, and success carries no data beyond the 200 code.
        sendHelp = LocationNetworkUtil.sendPostSecret(
            "http://position.example/location/urgency/sendHelpMessage",
            mapOf("user_id" to userId), {
                iLog(this, it, "发送求助")
                try {
                    val jsonObject = JSONObject(it)
                    val msg = jsonObject.getString("msg")
                    when (jsonObject.getInt("code")) {
                        200 -> {
                            successAction.invoke()
                        }
                        else -> {
                            failAction.invoke(msg)
                        }
                    }
                } catch (e: Exception) {
                    failAction.invoke("发送求助失败")
                    e.printStackTrace()
                }
            }, {
                failAction.invoke("发送求助失败")
                eLog(this, it, "发送求助")
            })
    }

    /**
     * Cancelling here stops responses that arrive after the ViewModel is cleared from invoking
     * callbacks that may still hold references to the caller's objects.
     */
    override fun onCleared() {
        super.onCleared()
        getUrgentList?.cancel()
        addUrgentList?.cancel()
        deletedUrgentList?.cancel()
        sendHelp?.cancel()
    }
}
