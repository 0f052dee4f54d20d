package com.renlalio.location.bean

/**
 * 围栏，字段与后台 scopeList 一致
 */
class RailAddressBean(
    val id: Int,
    val self_user_id: Int,
    val fred_user_id: Int,
    val remark: String,
    val longitude: String,
    val latitude: String,
    val place_str: String,
    val distance: Int
)
