// Stand-in for the QQ open SDK's share keys (com.tencent.connect.share), which is not served by any repository.
package com.tencent.connect.share

object QQShare {
    const val SHARE_TO_QQ_KEY_TYPE = "req_type"
    const val SHARE_TO_QQ_TYPE_DEFAULT = 1
    const val SHARE_TO_QQ_TARGET_URL = "targetUrl"
    const val SHARE_TO_QQ_TITLE = "title"
    const val SHARE_TO_QQ_SUMMARY = "summary"
}
