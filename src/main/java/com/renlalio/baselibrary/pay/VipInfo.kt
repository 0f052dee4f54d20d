/*
 * Holds a membership plan's prices, id, name, label and validity in days.
 */
package com.renlalio.baselibrary.pay

/**
 * 公共会员办法
 */

class VipInfo(
    /**
     * 会员价格
     */
    now_price: Float = 78f,
    /**
     * 会员原价
     */
    var original_price: Float = 98f,
    var id: Int = 4,
    /**
     * 会员名称
     */
    var name: String = "VIP",
    /**
     * 文字描述
     */
    var describe: String = "终身",
    /**
     * 会员有效时间，单位：天
     */
    var expire: Int = 36500
) {
    /**
     * init overwrites this initializer, so the default price ends up 78, not 0.01.
     */
    var now_price: Float = 0.01f

    init {
        this.now_price = now_price
    }
}
