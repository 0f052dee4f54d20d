/*
 * Sends two single-item actions for the logged-in user: removing a picture position by photo_id
 * and requesting a refund for a red packet by red_id. Each method cancels its own previous request
 * and posts user_id with the item id. It calls successAction when the response code reads "200",
 * and otherwise calls failAction with the server's msg. onCleared cancels both pending requests.
 */
package com.renlalio.location.model

import androidx.lifecycle.ViewModel
import com.android.volley.toolbox.StringRequest
import com.renlalio.baselibrary.bean.UserInfo2
import com.renlalio.baselibrary.network.LocationNetworkUtil
import com.renlalio.baselibrary.utils.iLog
import org.json.JSONObject

class PositionResultViewModel:ViewModel() {

    /**
     * One slot per action, so a repeated delete or refund replaces the earlier request rather than
     * running alongside it.
     */
    private var refundRequest: StringRequest?=null
    private var deleteRequest: StringRequest?=null

    fun deletePicturePosition(
            id: Int,
            successAction: () -> Unit,
            failAction: (String) -> Unit
    ){
        UserInfo2.userInfo?.let { userInfo ->
            val userId = userInfo.user_id
            val map = mutableMapOf<String,Any>()
            map["user_id"] = userId
            map["photo_id"] = id
            deleteRequest?.cancel()
            deleteRequest = LocationNetworkUtil.sendPostSecret(
                "http://api.example/location/redbagpicture/pictureRemove",
                map,
                {
                    iLog(this,it,"删除照片定位")
                    try {
                        val json = JSONObject(it)
                        // getString returns the code as text whether the server sends it as a
                        // number or a string, so either form matches "200".
                        if (json.getString("code") == "200"){
                            successAction()
                        } else {
                            val msg = json.getString("msg")
                            failAction(msg)
                        }

                    } catch (e: Exception) {
                        // When the body is not valid JSON, the raw response text itself is passed
                        // to failAction.
                        failAction(it)
                    }
                },
                {
                    iLog(this,it,"删除照片定位")
                    // Network errors give a fixed message here.
                    failAction("服务异常")
                }
            )
        } ?: failAction("未登录")
    }


    fun refundRequest(
        id: Int,
        successAction: () -> Unit,
        failAction: (String) -> Unit
    ){
        UserInfo2.userInfo?.let { userInfo ->
            val userId = userInfo.user_id
            val map = mutableMapOf<String,Any>()
            map["user_id"] = userId
            map["red_id"] = id
            refundRequest?.cancel()
            refundRequest = LocationNetworkUtil.sendPostSecret(
                "http://api.example/location/redbagpicture/refund",
                map,
                {
                    iLog(this,it,"申请红包退款")
                    try {
                        val json = JSONObject(it)
                        if (json.getString("code") == "200"){
                            successAction()
                        } else {
                            val msg = json.getString("msg")
                            failAction(msg)
                        }
                    } catch (e: Exception) {
                        failAction(it)
                    }
                },
                {
                    iLog(this,it,"申请红包退款")
                    // Unlike deletePicturePosition, the value the error listener receives goes
                    // straight to failAction.
                    failAction(it)
                }
            )
        } ?: failAction("未登录")
    }


    override fun onCleared() {
        super.onCleared()
        deleteRequest?.cancel()
        refundRequest?.cancel()
    }
}
