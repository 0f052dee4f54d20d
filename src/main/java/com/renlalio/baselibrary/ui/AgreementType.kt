package com.renlalio.baselibrary.ui

/**
 * 协议类型，名字经 Intent 传递
 */
enum class AgreementType {
    fuwu
}
