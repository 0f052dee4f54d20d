package com.renlalio.location.activity

import android.app.Activity
import android.app.Dialog
import android.graphics.Color
import android.view.View
import android.view.ViewGroup
import com.renlalio.location.R

/**
 * 开通会员成功；关闭时结束开通页面
 */
class SuccessDialog(activity: Activity) : Dialog(activity) {
    init {
        window?.decorView?.setPadding(0, 0, 0, 0)
        window?.decorView?.setBackgroundColor(Color.TRANSPARENT)
        window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        setContentView(R.layout.dialog_open_member_success)
        findViewById<View>(R.id.end).setOnClickListener {
            dismiss()
            activity.finish()
        }
    }
}
