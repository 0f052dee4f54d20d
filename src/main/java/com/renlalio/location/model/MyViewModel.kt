/*
 * Sends three separate POST requests for user screens (a share text, an account write-off and a
 * feedback message) and reports each outcome through the caller's success and fail lambdas. Each
 * request is kept in its own field, so a repeated call cancels the pending request of the same
 * kind before sending a new one, and onCleared cancels all three. Replies are parsed as JSON whose
 * code field decides the path: 200 calls successAction, and any other code passes the server's msg
 * to failAction.
 */
package com.renlalio.location.model

import androidx.lifecycle.ViewModel
import com.android.volley.toolbox.StringRequest
import com.renlalio.baselibrary.BaseConstant
import com.renlalio.baselibrary.bean.UserInfo2
import com.renlalio.baselibrary.network.LocationNetworkUtil
import com.renlalio.baselibrary.utils.eLog
import com.renlalio.baselibrary.utils.iLog
import org.json.JSONObject

class MyViewModel : ViewModel() {
    /**
     * Holds the last share-link request so the next call or onCleared can cancel it; it stays null
     * until the first call.
     */
    private var shareLink: StringRequest? = null
    private var writeOff: StringRequest? = null
    private var feedback: StringRequest? = null

    /**
     * 分享链接
     */
    fun requestShareLink(successAction: (String) -> Unit, failAction: (String) -> Unit) {
        // Cancelling first means only the latest call's callbacks run, so two quick taps do not
        // deliver two results.
        shareLink?.cancel()
        shareLink = LocationNetworkUtil.sendPost("https://api.app-host.example/location/user/getShareUrl",
            mapOf(Pair("user_type", BaseConstant.user_type)), {
                iLog(this, it, "获得链接")
                try {
                    val jsonObject = JSONObject(it)
                    val msg = jsonObject.getString("msg")
                    val code = jsonObject.getInt("code")
                    val data = jsonObject.getJSONObject("data")
                    // The data object is read before code is tested, so any reply without data
                    // goes to the catch branch whatever its code.
                    if (code == 200) {
                        val url = data.getString("down_url")
                        // The shared text is title, a blank line, then content with the URL
                        // appended directly: title "A", content "B " and url "u" give "A\n\nB u".
                        val link = data.getString("title") + "\n\n" +
                                data.getString("content") + url
                        successAction(link)
                    } else {
                        failAction(msg)
                    }
                } catch (e: Exception) {
                    failAction("获得链接失败")
                    e.printStackTrace()
                }
            },
            {
                // A network error sends a fixed text to failAction; the error itself is only
                // logged.
                failAction("获得链接")
                eLog(it, "获得链接")
            }
        )
    }

    /**
     * 注销账户
     */
    fun requestWriteOff(
        userId: Int,
        successAction: () -> Unit,
        failAction: (String) -> Unit
    ) {
        writeOff?.cancel()
        writeOff = LocationNetworkUtil.sendPostSecret(
            "https://api.app-host.example/location/user/logout",
            mapOf(Pair("user_id", userId), Pair("user_type", BaseConstant.user_type)),
            {
                iLog(this, it, "注销")
                try {
                    val jsonObject = JSONObject(it)
                    val msg = jsonObject.getString("msg")
                    val code = jsonObject.getInt("code")
                    if (code == 200) {
                        // successAction runs before the local login data is cleared, and if it
                        // throws, the catch calls failAction and logOut is skipped.
                        successAction()
                        // 清空自己的登录信息
                        UserInfo2.logOut()
                    } else {
                        failAction(msg)
                    }
                } catch (e: Exception) {
                    // On a parse failure the raw response body, not a message, is passed to
                    // failAction.
                    failAction(it)
                    e.printStackTrace()
                }
            },
            {
                failAction(it)
                eLog(it, "注销")
            }
        )
    }

    /**
     * 意见反馈
     */
    fun requestFeedback(userId: Int, content: String, successAction: () -> Unit, failAction: (String) -> Unit) {
        feedback?.cancel()
        feedback = LocationNetworkUtil.sendPostSecret("https://api.app-host.example/location/user/feedback",
            mapOf("user_id" to userId, "content" to content), {
                iLog(this, it, "意见反馈")
                try {
                    val jsonObject = JSONObject(it)
                    // Here msg is read only when code is not 200, so a success reply needs nothing
                    // but a code field.
                    if (jsonObject.getInt("code") == 200) successAction() else failAction(jsonObject.getString("msg"))
                } catch (e: Exception) {
                    failAction("提交失败")
                }
            }, {
                failAction("提交失败")
                eLog(it, "意见反馈")
            })
    }

    /**
     * Cancelling the pending requests keeps their callbacks, and the lambdas captured from the
     * screen, from running after the ViewModel is cleared.
     */
    override fun onCleared() {
        super.onCleared()
        shareLink?.cancel()
        writeOff?.cancel()
        feedback?.cancel()
    }
}
