package com.renlalio.location.bean

/**
 * 紧急联系人
 */
class UrgentBean(val fred_phone: String)
