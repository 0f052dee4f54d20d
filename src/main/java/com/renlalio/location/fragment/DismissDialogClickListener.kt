/*
 * Closes the dialog passed to the constructor whenever the view it is attached to is tapped.
 */
package com.renlalio.location.fragment

import android.app.Dialog
import android.view.View

/**
 * 隐藏弹窗点击监听器
 * 方法实现:
 * 隐藏当前弹窗
 */
internal class DismissDialogClickListener(private val dialog: Dialog) : View.OnClickListener {
    override fun onClick(v: View?) {
        dialog.dismiss()
    }
}
