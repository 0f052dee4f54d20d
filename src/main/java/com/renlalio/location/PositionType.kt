/*
 * Each position type pairs a numeric code with its drawable icon.
 */
package com.renlalio.location

import androidx.annotation.DrawableRes

enum class PositionType(val code:Int, @DrawableRes val icon:Int) {
    redPacket(0,R.mipmap.ic_item_red_packet),
    pictrue(1,R.mipmap.ic_item_picture)
}
