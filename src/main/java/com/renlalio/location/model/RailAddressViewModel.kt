/*
 * Wraps four fence operations (list, add, modify, delete) as POST calls made through
 * LocationNetworkUtil.sendPostSecret. Each operation reports back only through the success and
 * failure lambdas the caller passes in. Each kind of operation keeps its own StringRequest field.
 * Starting an operation cancels the earlier request of the same kind, so a newer call replaces an
 * older one, while different kinds can still run at the same time. A response with JSON code 200
 * counts as success, and any other code passes the server's msg to failAction. onCleared cancels
 * all four stored requests when the ViewModel is discarded.
 */
package com.renlalio.location.model

import androidx.lifecycle.ViewModel
import com.android.volley.toolbox.StringRequest
import com.google.gson.Gson
import com.renlalio.baselibrary.network.LocationNetworkUtil
import com.renlalio.baselibrary.utils.eLog
import com.renlalio.baselibrary.utils.iLog
import com.renlalio.location.bean.RailAddressBean
import org.json.JSONObject

/**
 * FileName: RailAddressViewModel.kt
 * 围栏相关的操作
 */

class RailAddressViewModel : ViewModel() {

    /**
     * 获取围栏信息
     */
    private var railListRequest: StringRequest? = null
    fun requestRailList(mySelfId: Int, friendId: Int, successAction: (List<RailAddressBean>) -> Unit, failAction: (String) -> Unit) {
        // Cancelling the pending list request first stops a quick repeat call from delivering two
        // result lists, because Volley does not deliver callbacks for cancelled requests.
        railListRequest?.cancel()
        val url = "https://api.location-app.example/location/first/scopeList"
        val params = mapOf<String, Any>(
                "fred_user_id" to friendId,
                "self_user_id" to mySelfId
        )
        // The returned request is stored so that the next call and onCleared can cancel it.
        railListRequest = LocationNetworkUtil.sendPostSecret(url, params, { response ->
            iLog(this@RailAddressViewModel, response, "围栏列表")
            try {
                val jsonObject = JSONObject(response)
                // msg is read before code is checked, so a response with no msg fails through the
                // catch below even when its code is 200.
                val msg = jsonObject.getString("msg")
                if (jsonObject.getInt("code") == 200) {
                    val list = mutableListOf<RailAddressBean>()
                    val data = jsonObject.getJSONArray("data")
                    val gson = Gson()
                    for (index in 0 until data.length()) {
                        // Each element is parsed on its own, and an element Gson cannot map is
                        // dropped without a report. With three items where the second fails,
                        // successAction receives two beans.
                        try {
                            val bean = gson.fromJson(data.getJSONObject(index).toString(), RailAddressBean::class.java)
                            list.add(bean)
                        } catch (e: Exception) {
                        }
                    }
                    // An empty data array still counts as success and delivers an empty list.
                    successAction.invoke(list)
                } else {
                    failAction.invoke(msg)
                }
            } catch (e: Exception) {
                // Any parse failure ends here with a fixed message instead of the server's msg.
                // Examples are a body that is not JSON or a missing code or data field.
                failAction.invoke("获得围栏列表失败")
                e.printStackTrace()
            }
        }, { response ->
            failAction.invoke("围栏列表")
            eLog(this@RailAddressViewModel, response, "围栏列表")
        })
    }

    /**
     * 新增围栏
     */
    private var addRailRequest: StringRequest? = null
    fun requestAddRail(mySelfId: Int, friendId: Int, self_phone: String, fred_phone: String,
                       distance: Int, remark: String, longitude: String, latitude: String, place_str: String,
                       successAction: () -> Unit, failAction: (String) -> Unit) {
        // As with the list call, a pending add request is cancelled before the new one is sent.
        addRailRequest?.cancel()
        val url = "https://api.location-app.example/location/first/plusScope"
        // Unlike modify, add sends both phone numbers and a constant application value. The fence
        // itself is described by the centre coordinates as strings, distance, remark and
        // place_str.
        val params = mapOf<String, Any>(
                "self_user_id" to mySelfId,
                "fred_user_id" to friendId,
                "self_phone" to self_phone,
                "fred_phone" to fred_phone,
                "remark" to remark,
                "longitude" to longitude,
                "latitude" to latitude,
                "place_str" to place_str,
                "distance" to distance,
                "application" to 19
        )
        addRailRequest = LocationNetworkUtil.sendPostSecret(url, params, { response ->
            iLog(this@RailAddressViewModel, response, "增加围栏")
            try {
                val jsonObject = JSONObject(response)
                val msg = jsonObject.getString("msg")
                if (jsonObject.getInt("code") == 200) {
                    // Only the code is checked, and any data in the reply is ignored, so the
                    // caller gets no id for the new fence.
                    successAction.invoke()
                } else {
                    failAction.invoke(msg)
                }
            } catch (e: Exception) {
                failAction.invoke("增加围栏失败")
                e.printStackTrace()
            }
        }, { response ->
            failAction.invoke("增加围栏失败")
            eLog(this@RailAddressViewModel, response, "增加围栏")
        })
    }

    /**
     * 修改围栏
     */
    private var modifyRailRequest: StringRequest? = null
    /**
     * Modify picks the fence by id and sends the same fence fields as add, but without the phone
     * numbers or the application value.
     */
    fun requestModifyRail(id: Int, mySelfId: Int, friendId: Int, distance: Int, remark: String, longitude: String, latitude: String, place_str: String, successAction: () -> Unit, failAction: (String) -> Unit) {
        modifyRailRequest?.cancel()
        val url = "https://api.location-app.example/location/first/updateScope"
        val params = mapOf<String, Any>(
                "id" to id,
                "self_user_id" to mySelfId,
                "fred_user_id" to friendId,
                "remark" to remark,
                "longitude" to longitude,
                "latitude" to latitude,
                "place_str" to place_str,
                "distance" to distance
        )
        modifyRailRequest = LocationNetworkUtil.sendPostSecret(url, params, { response ->
            iLog(this@RailAddressViewModel, response, "修改围栏")
            try {
                val jsonObject = JSONObject(response)
                val msg = jsonObject.getString("msg")
                if (jsonObject.getInt("code") == 200) {
                    successAction.invoke()
                } else {
                    failAction.invoke(msg)
                }
            } catch (e: Exception) {
                failAction.invoke("修改失败")
                e.printStackTrace()
            }
        }, { response ->
            failAction.invoke("修改失败")
            eLog(this@RailAddressViewModel, response, "修改围栏")
        })
    }

    /**
     * 删除围栏
     */
    private var deleteRailRequest: StringRequest? = null
    /**
     * Delete needs only the fence id and the two user ids, and it follows the same cancel, parse
     * and callback pattern as the other calls.
     */
    fun requestDeleteRail(id: Int, mySelfId: Int, friendId: Int, successAction: () -> Unit, failAction: (String) -> Unit) {
        deleteRailRequest?.cancel()
        val url = "https://api.location-app.example/location/first/deleteScope"
        val params = mapOf<String, Any>(
                "id" to id,
                "fred_user_id" to friendId,
                "self_user_id" to mySelfId
        )
        deleteRailRequest = LocationNetworkUtil.sendPostSecret(url, params, { response ->
            iLog(this@RailAddressViewModel, response, "删除围栏")
            try {
                val jsonObject = JSONObject(response)
                val msg = jsonObject.getString("msg")
                if (jsonObject.getInt("code") == 200) {
                    successAction.invoke()
                } else {
                    failAction.invoke(msg)
                }
            } catch (e: Exception) {
                failAction.invoke("删除失败")
                e.printStackTrace()
            }
        }, { response ->
            failAction.invoke("删除失败")
            eLog(this@RailAddressViewModel, response, "删除围栏")
        })
    }

    /**
     * Cancelling here keeps callbacks from reaching lambdas that capture a screen that is already
     * gone.
     */
    override fun onCleared() {
        super.onCleared()
        railListRequest?.cancel()
        addRailRequest?.cancel()
        modifyRailRequest?.cancel()
        deleteRailRequest?.cancel()
    }

}
