/*
 * Loads the membership price list and starts wx or ali payments, reporting every result through
 * the caller's lambdas. A payment first posts the order to a server URL picked by PayType. The
 * reply then becomes either a PayReq sent to the wx SDK, or an order string handed to PayTask on a
 * background thread whose result is posted back through the main handler. paySuperVip builds a
 * fixed order and delegates to payByWxOrAli2, and onCleared cancels the two stored Volley
 * requests.
 */
package com.renlalio.location.model

import android.app.Activity
import androidx.lifecycle.ViewModel
import com.android.volley.toolbox.StringRequest
import com.alipay.sdk.app.PayTask
import com.google.gson.Gson
import com.tencent.mm.opensdk.modelpay.PayReq
import com.tencent.mm.opensdk.openapi.WXAPIFactory
import com.twx.androidposition.wxapi.WXPayEntryActivity
import com.renlalio.baselibrary.BaseConstant
import com.renlalio.baselibrary.bean.PayBean2
import com.renlalio.baselibrary.bean.UserInfo2
import com.renlalio.baselibrary.network.LocationNetworkUtil
import com.renlalio.baselibrary.pay.PayType
import com.renlalio.baselibrary.pay.VipInfo
import com.renlalio.baselibrary.utils.clickStatistics
import com.renlalio.baselibrary.utils.eLog
import com.renlalio.baselibrary.utils.iLog
import com.renlalio.baselibrary.utils.toast
import org.json.JSONObject
import kotlin.concurrent.thread

class OpenMemberViewModel : ViewModel() {

    /**
     * Only the newest request is kept: a new call overwrites the field without cancelling the old
     * request, so onCleared can cancel just the latest one.
     */
    private var request: StringRequest? = null
    private var payRequest: StringRequest? = null

    /**
     * 请求会员列表
     */
    fun getVipList(
        userId: Int,
        successAction: (List<VipInfo>) -> Unit,
        failAction: (String) -> Unit
    ) {
        request = LocationNetworkUtil.sendPostSecret(
            "https://api.app-host.example/location/charge/memberList",
            mapOf(Pair("project", "fairy"), Pair("platform", BaseConstant.channel)),
            {
                try {
                    iLog(this, it, "会员列表")
                    val gson = Gson()
                    val jsonArray = JSONObject(it).getJSONArray("data")
                    // Items are parsed in server order and returned through asReversed, a reversed
                    // view, so a data array [A, B, C] reaches successAction as [C, B, A].
                    successAction(mutableListOf<VipInfo>().apply {
                        for (index in 0 until jsonArray.length()) {
                            // Each array element is read back as a JSON string and mapped onto
                            // VipInfo's fields by Gson.
                            this.add(gson.fromJson(jsonArray.getString(index), VipInfo::class.java))
                        }
                    }.asReversed()
                    )
                } catch (e: Exception) {
                    e.printStackTrace()
                    // A missing data array or any single bad element fails the whole list with one
                    // fixed text.
                    failAction("Failed to get")
                }
            },
            {
                failAction(it)
            }
        )
    }

    /**
     * 微信或支付宝支付
     */
    fun payByWxOrAli2(
        activity: Activity,
        bean: PayBean2,
        type: PayType,
        successAction: () -> Unit,
        failAction: (String) -> Unit
    ) {
        // This when is an expression over PayType, so it must cover every enum value and always
        // yields a URL.
        val url = when (type) {
            PayType.wx -> {
                "https://api.app-host.example/usercenter/payment/weixinPaymentAndroid"
            }
            PayType.ali -> {
                "https://pay.app-host.example/location/charge/aliPaymentAndroid"
            }
        }
        iLog(this, "url:${url}", "支付请求")
        iLog(this, "参数:${bean}", "支付请求")
        payRequest = LocationNetworkUtil.sendPostSecret(url, bean.toMap(), {
            iLog(this, it, "支付后台返回")
            when (type) {
                PayType.wx -> {
                    try {
                        // 微信支付
                        val jsonObject = JSONObject(it)
                        // The wx reply nests the SDK fields under responseData.app_response;
                        // notify_url is read too, so a reply without it also takes the error path.
                        val responseData = jsonObject.getJSONObject("responseData")
                        val notifyUrl = responseData.getString("notify_url")
                        val appResponse = responseData.getJSONObject("app_response")
                        val msgApi = WXAPIFactory.createWXAPI(
                            activity, appResponse.getString("appid"), false
                        )
                        WXPayEntryActivity.appid = appResponse.getString("appid")
                        // 将该app注册到微信
                        msgApi.registerApp(activity.packageName)

                        // 调起微信支付
                        val req = PayReq().apply {
                            // Every PayReq field comes straight from app_response, and a missing
                            // key throws before sendReq, so no partly filled request is sent.
                            appId = appResponse.getString("appid")
                            partnerId = appResponse.getString("partnerid")

                            prepayId = appResponse.getString("prepayid")

                            nonceStr = appResponse.getString("noncestr")
                            timeStamp = appResponse.getString("timestamp")

                            packageValue = appResponse.getString("package")

                            sign = appResponse.getString("sign")
                        }
                        // 在支付之前，如果应用没有注册到微信，应该先调用 IWXMsg.registerApp 将应用注册到微信
                        msgApi.sendReq(req)
                    } catch (e: Exception) {
                        // The error text prefers the server's errorMsg and falls back to a fixed
                        // text when the body is not JSON or lacks that key.
                        eLog(e.stackTraceToString())
                        var errorMsg = "服务器异常"
                        try {
                            errorMsg = JSONObject(it).getString("errorMsg")
                        } catch (e: Exception) {
                        }
                        failAction(errorMsg)
                    }
                }
                PayType.ali -> {
                    // An error body or a reply that is not JSON fails the payment.
                    val order = try {
                        // return@sendPostSecret leaves only this callback, so no payment thread is
                        // started when data.str cannot be read.
                        JSONObject(it).getJSONObject("data").getString("str")
                    } catch (e: Exception) {
                        eLog(e.stackTraceToString())
                        failAction("服务器异常")
                        return@sendPostSecret
                    }
                    // PayTask.payV2 blocks until the user leaves the payment screen, so it runs on
                    // a new thread instead of the callback's thread.
                    thread {
                        val aliResult = PayTask(activity).payV2(order, true)
                        // 支付结束，重新登录
                        UserInfo2.visitorLogin()
                        iLog(this, aliResult.toString(), "支付宝返回")
                        // 9000 为成功，8000 为结果不保证，其他为失败
                        BaseConstant.mainHandler.post {
                            // Only "9000" calls successAction and returns; every other status
                            // calls failAction with the memo, or a general text when it is empty.
                            aliResult["resultStatus"].let { resultStatus ->
                                aliResult["memo"].let { memo ->
                                    when (resultStatus) {
                                        "9000" -> {
                                            // Only the 9000, 4000 and 6001 branches record a
                                            // statistics event; the other statuses record nothing.
                                            clickStatistics(BaseConstant.s30007_paysuccess)
                                            successAction()
                                            // Returning here skips the failAction below; without
                                            // it a success would also report a failure.
                                            return@post
                                        }
                                        "8000" -> {
                                            /*此处是支付结果不一定正确，需要查询以后返回的回执或者主动点击按钮进行查询*/
                                        }
                                        "4000" -> clickStatistics(BaseConstant.s30009_payerror)
                                        "5000" -> {
                                            /*此处提示用户正常重复提交订单*/
                                        }
                                        "6001" -> clickStatistics(BaseConstant.s30008_paycancel)
                                        "6004" -> {
                                            /*此处提示用户正在进行的支付可能成功*/
                                        }
                                        else -> {
                                        }
                                    }
                                    // Status 8000 and 6004 also reach this line, so a payment
                                    // whose result is only uncertain is reported to the caller as
                                    // failed.
                                    failAction(if (memo.isNullOrEmpty()) "支付未完成" else memo)
                                }
                            }
                        }
                    }
                }
            }
        }, {
            // A network error is logged and fails the payment.
            iLog(this, it, "支付失败")
            failAction(it)
        })
        // The install check runs after the request is queued, so the payment request is sent even
        // when the app is missing and the toast only tells the user.
        when (type) {
            PayType.wx -> {
                try {
                    // getPackageInfo throws when the package is not installed, and that exception
                    // is the only signal this check uses.
                    activity.packageManager.getPackageInfo("com.tencent.mm", 0)
                } catch (e: Exception) {
                    activity.toast("未安装微信")
                }
            }
            PayType.ali -> {
                try {
                    activity.packageManager.getPackageInfo("com.eg.android.AlipayGphone", 0)
                } catch (e: Exception) {
                    activity.toast("未安装支付宝")
                }
            }
        }
    }

    /**
     * 购买尊享会员
     */
    fun paySuperVip(
        activity: Activity,
        type: PayType,
        successAction: () -> Unit,
        failAction: (String) -> Unit
    ) {
        // Fixed product; only name and expire are named, the other arguments go to VipInfo as
        // they stand.
        val vipInfo = VipInfo(68f, 68f, 5, name = "尊享会员", expire = 365)
        payByWxOrAli2(
            activity, PayBean2.getPayParameter(vipInfo, type), type, successAction, failAction
        )
    }

    /**
     * Only the Volley requests are cancelled; a PayTask already running on its thread keeps going
     * and can still post its result to the main handler.
     */
    override fun onCleared() {
        super.onCleared()
        request?.cancel()
        payRequest?.cancel()
    }
}
