package com.renlalio.location.bean

/**
 * 围栏，字段与后台 scopeList 一致
 */
class RailAddressBean(
    val id: Int,
    val remark: String,
    val distance: Int
)
