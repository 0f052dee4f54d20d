/*
 * Carries the fields of a payment request and builds them from a VIP tier and a pay type. toMap
 * exposes the fields under their own names as a map.
 */
package com.renlalio.baselibrary.bean

import com.renlalio.baselibrary.BaseConstant
import com.renlalio.baselibrary.pay.PayType
import com.renlalio.baselibrary.pay.VipInfo

data class PayBean2 (

    val buy_order_number:String,
    val fee:Float,
    val body:String,
    val user_package:String,
    val user_pkg_chn:String,
    val user_system:Int

){
    fun toMap(): Map<String, Any> {
        return mapOf(
            "buy_order_number" to buy_order_number,
            "fee" to fee,
            "body" to body,
            "user_package" to user_package,
            "user_pkg_chn" to user_pkg_chn,
            "user_system" to user_system
        )
    }

  companion object{
        fun getPayParameter(vipInfo: VipInfo,payType: PayType): PayBean2 {

            val userId = UserInfo2.userInfo?.user_id

            //订单号：名称_档位ID_用户ID_渠道ID_支付类型_时间戳后5位_19

            val orderId="${vipInfo.name+"_"+vipInfo.id}_${userId}_${BaseConstant.channel.removePrefix("_")}_${payType.type}_${(System.currentTimeMillis()/1000).toString().takeLast(5)}_19"

            return PayBean2(
                orderId,
            vipInfo.now_price,
               vipInfo.describe,
              BaseConstant.context.packageName,
               BaseConstant.appName,
                1
            )
        }


    }

}
