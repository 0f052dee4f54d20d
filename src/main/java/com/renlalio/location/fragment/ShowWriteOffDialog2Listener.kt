/*
 * Moves account deletion from its first confirmation to its second by showing the fragment's
 * second dialog and then closing the first.
 */
package com.renlalio.location.fragment

import android.app.Dialog
import android.view.View

/**
 * 显示注销弹窗2监听器
 * 方法实现:
 * 隐藏当前弹窗
 * 显示注销弹窗2
 */
class ShowWriteOffDialog2Listener(
    private val dialog: Dialog,
    private val fragment: MyFragment
) : View.OnClickListener {
    override fun onClick(v: View?) {
        fragment.writeOffDialog2.show()
        dialog.dismiss()
    }
}
