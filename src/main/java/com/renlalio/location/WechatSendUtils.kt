/*
 * Sends a web-page link to a WeChat chat through the WeChat open SDK. init must run before send
 * because it assigns the lateinit api client that send uses. send wraps the URL in a web-page
 * object and puts it on a media message with a title, description and thumbnail. It then sends
 * that message as a request.
 */
package com.renlalio.location

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.WXAPIFactory
import com.twx.androidposition.wxapi.WXPayEntryActivity
import com.renlalio.baselibrary.BaseConstant

object WechatSendUtils {
    private lateinit var api: IWXAPI
    fun init(context: Context) {
        api = WXAPIFactory.createWXAPI(context, WXPayEntryActivity.appid);

    }

    fun send(
        url: String,
        title: String = "这是标题",
        description: String = "这是描述",
        bitmap: Bitmap = BitmapFactory.decodeResource(
            BaseConstant.context.resources, R.mipmap.ic_launcher
        )
    ) {
        val webPage = WXWebpageObject()
        webPage.webpageUrl = url;
        val msg = WXMediaMessage()
        msg.mediaObject = webPage
        msg.title = title
        msg.description = description
        msg.setThumbImage(bitmap)
        val req = SendMessageToWX.Req()
        req.transaction = "webpage";
        req.message = msg
        req.scene = SendMessageToWX.Req.WXSceneSession;  //场景有跟好友聊天（WXSceneSession）  收藏（SendMessageToWX.Req.WXSceneFavorite） 和发表朋友圈（WXSceneTimeline）
        api.sendReq(req)
    }
}
