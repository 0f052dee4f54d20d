package com.renlalio.location.bean

import com.renlalio.baselibrary.bean.UserInfo2

/**
 * 消息，字段与后台 noticeList 一致；type 1 好友申请、2 紧急消息、3 系统消息，status 1 未处理、2 已同意、3 已拒绝
 */
class MessageBean {
    val id = 0
    val sendout_user_id = 0
    val type = 0
    var status = 0
    val textContent: String? = null
    val create_time: String? = null
    val lastUpdateTime = 0L

    val isMySelfSend: Boolean
        get() = sendout_user_id == UserInfo2.getUserInfo()?.user_id

    val isAgree: Boolean
        get() = status == 2

    fun getStatusResult(): String? = when (status) {
        2 -> "已同意"
        3 -> "已拒绝"
        else -> null
    }

    fun agree() {
        status = 2
    }

    fun reject() {
        status = 3
    }
}
