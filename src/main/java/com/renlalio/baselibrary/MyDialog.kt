/*
 * Full-width dialog with a title, a message, cancel and confirm buttons, and an ok button in a
 * ViewSwitcher that isConfirm flips. Setters work right after construction because the layout is
 * set in init; each button runs its callback, if set, then dismisses.
 */
package com.renlalio.baselibrary

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.os.Bundle
import android.widget.TextView
import android.widget.ViewSwitcher
import android.view.View
import android.view.ViewGroup

class MyDialog(context: Context):Dialog(context) {

    init {
        setContentView(R.layout.dialog_my)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Clearing the decor padding and background and stretching the window to full width lets
        // the layout's own background define the dialog.
        window?.decorView?.setPadding(0,0,0,0)
        window?.decorView?.setBackgroundColor(Color.TRANSPARENT)
        window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        findViewById<View>(R.id.cancel_action).setOnClickListener {
            cancelActionI?.invoke()
            dismiss()
        }
        findViewById<View>(R.id.confirm).setOnClickListener {
            confirmActionI?.invoke()
            dismiss()
        }
        findViewById<View>(R.id.ok).setOnClickListener {
            confirmActionI?.invoke()
            dismiss()
        }
    }

    fun isConfirm(value: Boolean){
        // Switches only when the requested state differs from the current one; with two children,
        // true ends on the ok button and false on the other child.
        if (value xor (findViewById<ViewSwitcher>(R.id.viewSwitcher).currentView==findViewById<TextView>(R.id.ok))) {
            findViewById<ViewSwitcher>(R.id.viewSwitcher).showNext()
        }
    }

    /**
     * Given a String, this overload is chosen over Dialog.setTitle and writes to the layout's
     * title view, not the window title.
     */
    fun setTitle(text:String){
        findViewById<TextView>(R.id.titleContent).text=text
    }

    fun setContextText(text:String){
        findViewById<TextView>(R.id.contentText).text=text
    }

    private var cancelActionI:(()->Unit)? = null
    fun setCancelAction(action:()->Unit){
        cancelActionI = action

    }

    private var confirmActionI:(()->Unit)? = null
    fun setConfirmAction(action:()->Unit){
        confirmActionI = action
    }

    fun setConfirmText(text:String){
        findViewById<TextView>(R.id.confirm)?.text=text
        findViewById<TextView>(R.id.ok)?.text=text
    }

    fun setCancelText(text:String){
        findViewById<TextView>(R.id.cancel_action)?.text=text
    }

}
