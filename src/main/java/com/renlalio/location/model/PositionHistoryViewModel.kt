/*
 * Loads the user's position history in pages of 20 from two POST endpoints, one for red packets
 * and one for pictures, parsing each response's data.lists into PositionHistoryBean items tagged
 * with their PositionType code. Each list keeps its own page counter and in-flight request. A
 * successful page advances its counter, and the reset methods set it back to 1 before fetching.
 * requestAllList chains the two into one feed: red packet pages are served until a short or empty
 * one arrives, and picture pages follow. Results and errors reach only the caller's callbacks, and
 * onCleared cancels any requests still pending.
 */
package com.renlalio.location.model

import androidx.lifecycle.ViewModel
import com.android.volley.toolbox.StringRequest
import com.google.gson.Gson
import com.renlalio.baselibrary.bean.UserInfo2
import com.renlalio.baselibrary.network.LocationNetworkUtil
import com.renlalio.baselibrary.utils.eLog
import com.renlalio.baselibrary.utils.iLog
import com.renlalio.location.PositionType
import com.renlalio.location.bean.PositionHistoryBean
import org.json.JSONObject

class PositionHistoryViewModel:ViewModel() {

    private val gson = Gson()

    /**
     * Next picture page to request, starting at 1. It advances only after a page with code 200 has
     * been delivered.
     */
    private var picturePage = 1
    /**
     * Held so that a new picture request, or onCleared, can cancel the one still in flight.
     */
    private var pictureListRequest:StringRequest?=null
    private var pictureFull = false

    private var redPacketPage = 1
    private var redPacketListRequest:StringRequest?=null
    private var redPacketFull = false

    /**
     * Page size sent to the server. In requestAllList, a red packet page with fewer items than
     * this is taken as the last one.
     */
    private val maxItemValue = 20

    fun resetPictureList(
        successAction: (List<PositionHistoryBean>) -> Unit,
        failAction: (String) -> Unit
    ){
        picturePage = 1
        requestPictureList(successAction,failAction)
    }

    fun resetRedPacketList(
        successAction: (List<PositionHistoryBean>) -> Unit,
        failAction: (String) -> Unit
    ){
        redPacketPage = 1
        requestRedPacketList(successAction,failAction)
    }

    fun requestPictureList(
        successAction: (List<PositionHistoryBean>) -> Unit,
        failAction: (String) -> Unit
    ){
        // Without a logged-in user no request is sent, and failAction gets a fixed message.
        UserInfo2.userInfo?.let { userInfo ->
            val id = userInfo.user_id
            val map = mutableMapOf<String,Any>()
            map["user_id"] = id
            map["page"] = picturePage
            map["size"] = maxItemValue
            // Cancelling the previous request means that, with Volley, only the newest picture
            // request delivers a callback.
            pictureListRequest?.cancel()
            pictureListRequest = LocationNetworkUtil.sendPostSecret(
                "http://api.example/location/redbagpicture/pictureList",
                map,
                { response ->
                    iLog(this,response,"获得图片列表")
                    try {
                        val json = JSONObject(response)
                        val msg = json.getString("msg")
                        // A non-200 code passes the server's msg on. JSON or Gson errors fall into
                        // the catch and report a fixed message instead.
                        if (json.getInt("code") == 200) {
                            val list = mutableListOf<PositionHistoryBean>()
                            val dataJson = json.getJSONObject("data")
                            val listArray = dataJson.getJSONArray("lists")
                            for (i in 0 until listArray.length()){
                                list.add(gson.fromJson(listArray.getString(i),PositionHistoryBean::class.java))
                            }
                            list.forEach {
                                it.positionTypeCode = PositionType.pictrue.code
                            }
                            successAction(list)
                            // Incremented after successAction, so the callback runs while the
                            // counter still names the page just loaded. An empty page also
                            // advances it, for example from 3 to 4.
                            picturePage++
                        } else {
                            failAction(msg)
                        }
                    } catch (e: Exception) {
                        failAction("获得图片列表")
                        e.printStackTrace()
                    }
                },
                {
                    failAction("获得图片列表")
                    eLog(this,it,"获得图片列表")
                }
            )
        } ?: failAction("未登录")
    }

    fun requestRedPacketList(
        successAction: (List<PositionHistoryBean>) -> Unit,
        failAction: (String) -> Unit
    ){
        UserInfo2.userInfo?.let { userInfo ->
            val id = userInfo.user_id
            val map = mutableMapOf<String,Any>()
            map["user_id"] = id
            map["page"] = redPacketPage
            map["size"] = maxItemValue
            redPacketListRequest?.cancel()
            // Same flow as requestPictureList, but against the red packet endpoint, with its own
            // page counter and request slot, and tagging items as red packets.
            redPacketListRequest = LocationNetworkUtil.sendPostSecret(
                "http://api.example/location/redbagpicture/redbagList",
                map,
                { response ->
                    iLog(this,response,"获得红包列表")
                    try {
                        val json = JSONObject(response)
                        val msg = json.getString("msg")
                        if (json.getInt("code") == 200) {
                            val list = mutableListOf<PositionHistoryBean>()
                            val dataJson = json.getJSONObject("data")
                            val listArray = dataJson.getJSONArray("lists")
                            for (i in 0 until listArray.length()){
                                list.add(gson.fromJson(listArray.getString(i),PositionHistoryBean::class.java))
                            }
                            list.forEach {
                                it.positionTypeCode = PositionType.redPacket.code
                            }
                            successAction(list)
                            redPacketPage++
                        } else {
                            failAction(msg)
                        }
                    } catch (e: Exception) {
                        failAction("获得红包列表")
                        e.printStackTrace()
                    }
                },
                {
                    failAction("获得红包列表")
                    eLog(this,it,"获得红包列表")
                }
            )
        } ?: failAction("未登录")
    }


    fun resetAllList(
        successAction: (List<PositionHistoryBean>) -> Unit,
        failAction: (String) -> Unit
    ){
        // Both flags are cleared so the chain in requestAllList starts again from red packet page
        // 1.
        redPacketFull = false
        pictureFull = false
        picturePage = 1
        redPacketPage = 1
        requestAllList(successAction, failAction)
    }

    // Red packets are paged first; once a short page arrives, pictures follow
    fun requestAllList(
        successAction: (List<PositionHistoryBean>) -> Unit,
        failAction: (String) -> Unit
    ){
        if (!redPacketFull){
            requestRedPacketList({ redPacketList ->
                if (redPacketList.isNotEmpty()){
                    // A short page ends the red packets, so picture page 1 is appended to it. For
                    // example, 13 red packets plus up to 20 pictures gives up to 33 items. If the
                    // picture request fails, failAction runs and the next call fetches this red
                    // packet page again.
                    if (redPacketList.size < maxItemValue) {
                        redPacketFull = true
                        requestPictureList({ pictureList ->
                            val list = mutableListOf<PositionHistoryBean>()
                            list.addAll(redPacketList)
                            list.addAll(pictureList)
                            successAction(list)
                        },{ msg ->
                            redPacketFull = false
                            // redPacketPage was already incremented when the red packet page
                            // arrived, so this steps it back to that page.
                            redPacketPage--
                            failAction(msg)
                        })
                    }else{
                        successAction(redPacketList)
                    }
                }else{
                    // An empty red packet page also ends the red packets, and the caller receives
                    // the picture page alone.
                    redPacketFull = true
                    requestPictureList(successAction,failAction)
                }
            },failAction)
        } else {
            // Once red packets are exhausted, each call just fetches the next picture page.
            requestPictureList(successAction,failAction)
        }
    }

    override fun onCleared() {
        super.onCleared()
        pictureListRequest?.cancel()
        redPacketListRequest?.cancel()
    }
}
