package com.renlalio.baselibrary.utils

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.fragment.app.Fragment
import com.renlalio.baselibrary.BaseConstant
import com.umeng.analytics.MobclickAgent

fun toast(context: Context, msg: String) {
    Toast.makeText(context, msg, Toast.LENGTH_SHORT).show()
}

@JvmName("toastExt")
fun Context.toast(msg: String) = toast(this, msg)

fun Fragment.toast(msg: String) = toast(requireContext(), msg)

fun longToast(context: Context, msg: String) {
    Toast.makeText(context, msg, Toast.LENGTH_LONG).show()
}

/**
 * 统计事件，事件名见 BaseConstant
 */
fun clickStatistics(eventId: String) {
    MobclickAgent.onEvent(BaseConstant.context, eventId)
}

fun ViewGroup.forEach_(action: (View) -> Unit) {
    for (i in 0 until childCount) action(getChildAt(i))
}

/**
 * 只留数字并去掉国家码，如 "+86 138-0000-0000" 得到 "13800000000"
 */
fun formatPhoneNum(phone: String): String {
    val digits = phone.filter { it in '0'..'9' }
    return if (digits.length > 11 && digits.startsWith("86")) digits.substring(2) else digits
}

@JvmName("formatPhoneNumExt")
fun String.formatPhoneNum() = formatPhoneNum(this)

fun Float.dp2Px(): Int = (this * BaseConstant.displayMetrics.density + 0.5f).toInt()
