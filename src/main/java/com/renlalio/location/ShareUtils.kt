/*
 * Shares text from an Activity through a system intent picked by share target. For QQ and WeChat
 * it builds a plain-text send intent. If the matching app has an activity that accepts that
 * intent, the intent is pinned to it; otherwise the system picks a handler. The phone target tries
 * an SMS view intent and, if starting it throws, sends only the link as plain text.
 */
package com.renlalio.location

import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.net.Uri
import com.renlalio.baselibrary.utils.iLog


fun Activity.shareText(title: String, url: String, appType: ShareAppType, des: String) {
    iLog("url:${url}type:${appType.h5Arg}", "分享的地址")
    when (appType) {
        ShareAppType.qq -> {
            val intent = Intent(Intent.ACTION_SEND)
            // The body is the title, a blank line, the description, then the link: title T, des D
            // and url U give "T\n\nD\nU".
            intent.putExtra(Intent.EXTRA_TEXT, "$title\n\n$des\n$url")
            intent.type = "text/plain"
            try {
                // Takes the first activity in the QQ package that can receive this intent; a null
                // result leaves the intent implicit.
                val qq = packageManager.queryIntentActivities(intent, 0).find {
                    it.activityInfo.packageName == "com.tencent.mobileqq"
                }
                if (qq != null) {
                    qq.activityInfo?.name?.let {
                        intent.component = ComponentName(qq.activityInfo.packageName, it)
                    }
                }
            } catch (e: Exception) {
            }
            startActivity(intent)
        }

        ShareAppType.wechat -> {
            val intent = Intent(Intent.ACTION_SEND)
            intent.putExtra(Intent.EXTRA_TEXT, "$title\n\n$des\n$url")
            intent.type = "text/plain"
            try {
                val wechat = packageManager.queryIntentActivities(intent, 0).find {
                    it.activityInfo.packageName == "com.tencent.mm"
                }
                if (wechat != null) {
                    wechat.activityInfo?.name?.let {
                        intent.component = ComponentName(wechat.activityInfo.packageName, it)
                    }
                }
            } catch (e: Exception) {
            }
            startActivity(intent)
        }

        ShareAppType.phone -> {
            val intent = Intent(Intent.ACTION_VIEW)
            intent.data = Uri.parse("smsto:")
            intent.type = "vnd.android-dir/mms-sms"
            // The title is passed as the recipient address and the URL alone as the message body.
            intent.putExtra("address", title)
            intent.putExtra("sms_body", url)
            try {
                startActivity(intent)
            } catch (e: Exception) {
                val intent = Intent(Intent.ACTION_SEND)
                intent.putExtra(Intent.EXTRA_TEXT, url)
                intent.type = "text/plain"
                startActivity(intent)
            }
        }
    }
}
