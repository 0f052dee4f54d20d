/*
 * Activity helpers: one builds a not-yet-shown full-width dialog from a layout, one checks runtime
 * permissions and asks through a prompt dialog, and one hands the activity to InjectIntent.
 */
package com.renlalio.baselibrary.utils

import android.app.Activity
import android.app.Dialog
import android.content.pm.PackageManager
import android.graphics.Color
import android.os.Build
import android.view.ViewGroup
import androidx.annotation.LayoutRes
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import com.renlalio.baselibrary.annotation.InjectIntent

fun Activity.createDialog(@LayoutRes resId: Int): Dialog {
    val dialog = Dialog(this)
    // Fully transparent, so only the inflated layout shows.
    dialog.window?.decorView?.setBackgroundColor(Color.TRANSPARENT)//去掉背景颜色
    // Clears the window's default inset so the layout reaches the screen edges.
    dialog.window?.decorView?.setPadding(0, 0, 0, 0)//去掉了左右和上方的边距
    // Full screen width, with the height sized to the layout.
    dialog.window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)//宽度占比
    dialog.setContentView(resId)
    // Returned without show(), so the caller decides when to display it.
    return dialog
}

/**
 * 传入需要申请的权限
 * 1.如果有这个权限，直接执行
 * 2.如果没有这个权限，弹窗框进行申请或取消
 *
 */
fun Activity.requestPermission(permission: Array<String>, message:String,requestCode:Int = 0): Boolean {
    // Below API 23 permissions are granted at install, so there is nothing to ask.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
        return true
    } else {
        val list = permission.map { ContextCompat.checkSelfPermission(this, it) }
        // An empty permission array also passes this check and returns true.
        if (list.all { it == PackageManager.PERMISSION_GRANTED }) {
            return true
        } else {
            AlertDialog.Builder(this)
                .setTitle("请求权限")
                .setMessage(message)
                .setPositiveButton("去申请") { _, _ ->
                    requestPermissions(permission, requestCode)
                }
                .setNegativeButton("取消") { _, _ ->}
                .show()
            // False only means the prompt is up; the outcome arrives later through
            // onRequestPermissionsResult with requestCode.
            return false
        }
    }
}


/**
 * 绑定数据到成员变量中
 */
fun Activity.bindIntentData() {
    InjectIntent.injectIntent(this)
}
