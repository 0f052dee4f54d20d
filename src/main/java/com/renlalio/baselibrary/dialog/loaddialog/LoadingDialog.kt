package com.renlalio.baselibrary.dialog.loaddialog

import android.app.Dialog
import android.content.Context
import android.widget.TextView
import com.renlalio.baselibrary.R

/**
 * Wraps a Dialog so the setters can be chained and return this.
 */
class LoadingDialog(context: Context) {

    private val dialog = Dialog(context).apply {
        setContentView(R.layout.dialog_loading)
    }

    fun setTitleText(text: String): LoadingDialog {
        dialog.findViewById<TextView>(R.id.loadingText).text = text
        return this
    }

    fun setCancelable(flag: Boolean): LoadingDialog {
        dialog.setCancelable(flag)
        return this
    }

    fun show() {
        dialog.show()
    }

    fun dismiss() {
        dialog.dismiss()
    }
}
