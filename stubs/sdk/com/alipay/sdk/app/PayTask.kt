// Stand-in for the Alipay SDK's PayTask (com.alipay.sdk.app): the real one needs the Alipay app/service.
// Answers "unpaid" unless a test sets payNext; then it pays as the platform does and notifies notify_url.
package com.alipay.sdk.app

import android.app.Activity
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLDecoder
import java.net.URLEncoder

class PayTask(activity: Activity) {
    fun payV2(orderInfo: String, isShowLoading: Boolean): Map<String, String> {
        if (!payNext) return mapOf("resultStatus" to "6001", "memo" to "支付未完成", "result" to "")
        payNext = false
        val order = orderInfo.split('&').associate {
            it.substringBefore('=') to URLDecoder.decode(it.substringAfter('=', ""), "UTF-8")
        }
        val tradeNo = order["out_trade_no"] ?: ""
        order["notify_url"]?.let { url ->
            runCatching {
                val connection = URL(url).openConnection() as HttpURLConnection
                connection.requestMethod = "POST"
                connection.doOutput = true
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded")
                connection.outputStream.use {
                    it.write("out_trade_no=${URLEncoder.encode(tradeNo, "UTF-8")}&trade_status=TRADE_SUCCESS".toByteArray())
                }
                connection.responseCode
                connection.disconnect()
            }
        }
        return mapOf("resultStatus" to "9000", "memo" to "", "result" to "")
    }

    companion object {
        /** One-shot: the next payV2 call pays. Only a test sets this. */
        @Volatile
        var payNext = false
    }
}
