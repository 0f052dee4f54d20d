// Stand-in for the QQ open SDK (com.tencent.tauth), which is not served by any repository:
// sharing hands a text intent to the QQ app when it is installed.
package com.tencent.tauth

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import com.tencent.connect.share.QQShare

interface IUiListener {
    fun onComplete(response: Any?)
    fun onError(error: UiError?)
    fun onCancel()
}

class UiError(@JvmField val errorCode: Int, @JvmField val errorMessage: String?)

class Tencent private constructor() {
    fun shareToQQ(activity: Activity, params: Bundle, listener: IUiListener) {
        try {
            activity.packageManager.getPackageInfo(QQ_PACKAGE, 0)
        } catch (e: PackageManager.NameNotFoundException) {
            listener.onError(UiError(-6, "未安装QQ"))
            return
        }
        val title = params.getString(QQShare.SHARE_TO_QQ_TITLE)
        val text = listOfNotNull(title, params.getString(QQShare.SHARE_TO_QQ_SUMMARY), params.getString(QQShare.SHARE_TO_QQ_TARGET_URL))
        activity.startActivity(
            Intent(Intent.ACTION_SEND).setType("text/plain").setPackage(QQ_PACKAGE)
                .putExtra(Intent.EXTRA_SUBJECT, title).putExtra(Intent.EXTRA_TEXT, text.joinToString("\n"))
        )
        // This reports success once the intent starts, whereas the real SDK waits for QQ's result.
        listener.onComplete(null)
    }

    companion object {
        private const val QQ_PACKAGE = "com.tencent.mobileqq"

        /**
         * appId is ignored in this stub; the real SDK ties the instance to it.
         */
        fun createInstance(appId: String, context: Context) = Tencent()
    }
}
