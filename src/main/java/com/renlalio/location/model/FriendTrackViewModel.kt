/*
 * Loads a friend's track points between two times. requestTrack cancels the pending request held
 * in seeTrack, formats both times, and posts them with the user and friend ids. It then parses the
 * data array of a code 200 reply into PathBean objects for successAction. onCleared cancels the
 * same request, so no reply reaches the callbacks after the model is gone.
 */
package com.renlalio.location.model

import androidx.lifecycle.ViewModel
import com.android.volley.toolbox.StringRequest
import com.google.gson.Gson
import com.renlalio.baselibrary.network.LocationNetworkUtil
import com.renlalio.baselibrary.utils.eLog
import com.renlalio.baselibrary.utils.iLog
import com.renlalio.location.bean.PathBean
import org.json.JSONObject
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Locale

class FriendTrackViewModel : ViewModel() {

    private val gson = Gson()
    private var seeTrack: StringRequest? = null
    fun requestTrack(
        userId: Int,
        fred_id: Int,
        start_time: Long,
        end_time: Long,
        successAction: (List<PathBean>) -> Unit,
        failAction: (String) -> Unit,
    ) {
        // Cancelling the previous request first keeps an older reply from reaching the callbacks
        // after a newer query.
        seeTrack?.cancel()
        // Both times are epoch milliseconds, rendered in the device's time zone.
        val format = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA)
        seeTrack = LocationNetworkUtil.sendPostSecret(
            "https://position.example/location/first/checkTrack",
            mapOf("user_id" to userId,
                "fred_id" to fred_id,
            "start_time" to format.format(start_time),
            "end_time" to format.format(end_time)
            ),
            { response ->
                iLog(this, response, "查看好友轨迹")
                try {
                    val responseJSONObject = JSONObject(response)
                    // msg is read before the code check, so a reply without msg fails as a parse
                    // error even when code is 200.
                    val msg = responseJSONObject.getString("msg")
                    if (responseJSONObject.getInt("code") == 200) {
                        val jsonArray = responseJSONObject.getJSONArray("data")
                        val list = ArrayList<PathBean>()
                        for (i in 0 until jsonArray.length()) {
                            val bean = gson.fromJson(jsonArray.getString(i), PathBean::class.java)
                            // Points whose latitude or longitude is exactly the text 0.0000000 are
                            // skipped. The compare is on strings, so 0.0 passes. An empty data
                            // array gives successAction an empty list.
                            if (bean.latitude != "0.0000000" && bean.longitude != "0.0000000") {
                                list.add(bean)
                            }
                        }
                        successAction(list)
                    } else failAction(msg)
                } catch (e: Exception) {
                    failAction("服务异常")
                    e.printStackTrace()
                }

            }, { error ->
                failAction("服务异常")
                eLog(this, error, "查看好友轨迹")
            }
        )
    }

    override fun onCleared() {
        super.onCleared()
        seeTrack?.cancel()
    }
}
