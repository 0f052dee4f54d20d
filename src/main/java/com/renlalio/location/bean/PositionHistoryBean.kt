package com.renlalio.location.bean

/**
 * 红包或照片定位记录；positionTypeCode 由客户端按列表标记（PositionType.code）
 */
class PositionHistoryBean {
    val id = 0
    val create_time: String? = null

    //打开者的位置
    val place_str: String? = null

    //红包：对方昵称、留言、金额、状态（1 已支付，2 已领取）
    val user_phone: String? = null
    val notice_remark: String? = null
    val fred_receive_money: String? = null
    val status = 0

    var positionTypeCode = 0
}
