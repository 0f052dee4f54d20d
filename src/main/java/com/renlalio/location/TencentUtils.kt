/*
 * Wraps the Tencent QQ SDK to share a link to QQ from an Activity. init must run first because it
 * assigns the lateinit client that myShareToQQ uses; sharing before then throws
 * UninitializedPropertyAccessException. Results go to the listener passed in, or else to a default
 * listener that only logs.
 */
package com.renlalio.location

import android.app.Activity
import android.content.Context
import android.os.Bundle
import com.tencent.connect.share.QQShare
import com.tencent.tauth.IUiListener
import com.tencent.tauth.Tencent
import com.tencent.tauth.UiError
import com.renlalio.baselibrary.utils.iLog

object TencentUtils {
    private lateinit var tencent: Tencent
    fun init(context: Context) {
        tencent = Tencent.createInstance("YOUR_QQ_APP_ID", context)
    }

    /**
     * This is a member extension, so it can only be called inside the scope of TencentUtils, e.g.
     * with(TencentUtils) { activity.myShareToQQ(t, u) }.
     */
    fun Activity.myShareToQQ(
        title: String,
        url: String,
        summary: String? = null,
        listener: IUiListener = defListener
    ) {
        val bundle = Bundle()
        bundle.putInt(QQShare.SHARE_TO_QQ_KEY_TYPE, QQShare.SHARE_TO_QQ_TYPE_DEFAULT);
        bundle.putString(
            QQShare.SHARE_TO_QQ_TARGET_URL,
            url
        );
        bundle.putString(QQShare.SHARE_TO_QQ_TITLE, title);
        bundle.putString(QQShare.SHARE_TO_QQ_SUMMARY, summary)
        tencent.shareToQQ(this, bundle, listener)
    }

    private val defListener = object : IUiListener {
        override fun onCancel() {
            iLog("取消分享")
        }

        override fun onComplete(response: Any?) {
            iLog("分享完成")
        }

        override fun onError(error: UiError?) {
            iLog("错误消息：${error?.errorMessage}错误代码：${error?.errorCode}")
        }

    }
}
