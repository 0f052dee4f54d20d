/*
 * Enumerates two payment channels, each with a fixed uppercase string code.
 */
package com.renlalio.baselibrary.pay

enum class PayType (val type:String){
    ali("ALI"),
    wx("WX")
}
