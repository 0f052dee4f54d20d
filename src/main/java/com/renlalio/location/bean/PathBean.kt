package com.renlalio.location.bean

/**
 * 轨迹点
 */
class PathBean(val latitude: String, val longitude: String)
