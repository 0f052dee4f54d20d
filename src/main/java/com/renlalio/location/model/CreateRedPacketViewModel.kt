/*
 * Creates a location red packet order and runs its payment. sendRedPackPosition checks for a
 * logged-in user, works out the service charge through getServiceCharge, and posts the amounts and
 * a built order number to the server. The chosen PayType then decides what happens with the reply.
 * For Alipay, the order string from the reply is paid on a worker thread, and the result is posted
 * back to the main handler, where successAction or failAction is called. The view model keeps no
 * state between calls.
 */
package com.renlalio.location.model

import android.app.Activity
import androidx.lifecycle.ViewModel
import com.alipay.sdk.app.PayTask
import com.renlalio.baselibrary.BaseConstant
import com.renlalio.baselibrary.bean.UserInfo2
import com.renlalio.baselibrary.network.LocationNetworkUtil
import com.renlalio.baselibrary.pay.PayType
import com.renlalio.baselibrary.utils.clickStatistics
import com.renlalio.baselibrary.utils.eLog
import com.renlalio.baselibrary.utils.iLog
import org.json.JSONObject
import kotlin.concurrent.thread

class CreateRedPacketViewModel : ViewModel() {

    /**
     * Amounts are in hundredths. money is what the receiver gets, and each amount is sent as a
     * decimal string divided by 100.
     */
    fun sendRedPackPosition(
        activity: Activity,
        //公共部分
        sendName: String,
        //地点红包部分
        notice_remark: String,
        //金额部分
        money: Int,
        payType: PayType,
        //结果回调
        successAction: () -> Unit,
        failAction: (String) -> Unit,
    ) {
        val userInfo = UserInfo2.getUserInfo()
        if (userInfo == null) {
            // Without a logged-in user, no request is sent.
            failAction("未登录")
        } else {
            val map: HashMap<String, String> = HashMap()
            val service = getServiceCharge(money)
            map["user_id"] = userInfo.user_id.toString()
            map["user_phone"] = sendName
            map["notice_remark"] = notice_remark
            //用户支付金额（包含服务费）
            val user_send_money = (money + service) / 100f
            map["user_send_money"] = user_send_money.toString()
            //红包领取金额
            val fred_receive_money = money / 100f
            map["fred_receive_money"] = fred_receive_money.toString()
            val company_in_money = service / 100f
            map["company_in_money"] = company_in_money.toString()
            // The order number reads RED_<user_id>_<channel>_<pay type>_<last five digits of the
            // current millis>_19. One leading underscore is dropped from the channel.
            map["buy_order_number"] = "RED_${userInfo.user_id}_${
                BaseConstant.channel.removePrefix("_")
            }_${
                payType.type
            }_${
                System.currentTimeMillis().toString().takeLast(5)
            }_19" //19-表示来源于地点红包
            // Only ali and wx send the request. The wx reply is not parsed, and that branch ends
            // in failAction with the text saying WeChat pay is not yet open.
            when (payType) {
                PayType.ali, PayType.wx -> {
                    LocationNetworkUtil.sendPostSecret(
                        "https://position.example/location/redbagpicture/createAliRedBag",
                        map, { response ->
                            iLog(this, response, "红包支付后台返回")
                            when (payType) {
                                PayType.ali -> {
                                    // data.str is the order string handed to PayTask. An error
                                    // body or a reply that is not JSON fails the payment.
                                    val order = try {
                                        JSONObject(response)
                                            .getJSONObject("data")
                                            .getString("str")
                                    } catch (e: Exception) {
                                        eLog(this, e.stackTraceToString())
                                        failAction("服务器异常")
                                        // Returning from the reply lambda here means no payment is
                                        // started for a reply that cannot be read.
                                        return@sendPostSecret
                                    }
                                    // payV2 blocks until the Alipay flow returns, so it runs on
                                    // its own thread rather than the one that delivered the reply.
                                    thread {
                                        val aliResult = PayTask(activity).payV2(order, true)
                                        // visitorLogin runs after every payment outcome, before
                                        // the result is handed back.
                                        UserInfo2.visitorLogin()
                                        iLog(this, aliResult.toString(), "支付宝返回")
                                        // Posting to the main handler makes both callbacks run on
                                        // the main thread, not on the payment thread.
                                        BaseConstant.mainHandler.post {
                                            val resultStatus = aliResult["resultStatus"]
                                            val result = aliResult["memo"]
                                            // Only 9000 calls successAction. Every other status
                                            // calls failAction with the memo, or a general text
                                            // when it is empty.
                                            when (resultStatus) {
                                                "9000" -> {
                                                    //支付成功
                                                    clickStatistics(BaseConstant.s30007_paysuccess)
                                                    successAction()
                                                    return@post
                                                }
                                                "8000" -> {}
                                                "4000" -> {
                                                    clickStatistics(BaseConstant.s30009_payerror)
                                                }
                                                "5000" -> {}
                                                "6001" -> {
                                                    clickStatistics(BaseConstant.s30008_paycancel)
                                                }
                                                "6004" -> {}
                                            }
                                            // Statuses 4000 and 6001 record a statistics event
                                            // before reaching this line. The other non-9000
                                            // statuses arrive here with nothing recorded.
                                            failAction(if (result.isNullOrEmpty()) "支付未完成" else result)
                                        }
                                    }
                                }
                                PayType.wx -> {
                                    try {
                                        val errorMsg = "微信支付还未开通"
                                        failAction(errorMsg)
                                    } catch (e: Exception) {
                                        eLog(this, e.stackTraceToString())
                                        var errorMsg = "服务器异常"
                                        try {
                                            errorMsg = JSONObject(response).getString("errorMsg")
                                        } catch (e2: Exception) {
                                        }
                                        failAction(errorMsg)
                                    }
                                }
                            }
                        }, failAction
                    )
                }
            }
        }

    }

    override fun onCleared() {
        super.onCleared()
    }

    /**
     * Charges 10% of money when it is under 1800, and nothing otherwise. The product is truncated,
     * so 1799 gives 179 and 1800 gives 0.
     */
    fun getServiceCharge(money: Int): Int {
        val p = if (money < 18 * 100) 0.1f else 0f
        return (p * money).toInt()

    }
}
