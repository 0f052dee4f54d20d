/*
 * Single-button variant of MyDialog with the same full-width transparent window, title and message
 * setters usable right after construction, and one ok button that runs the confirm callback, if
 * set, then dismisses.
 */
package com.renlalio.baselibrary

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

class MyDialog2(context: Context):Dialog(context) {

    init {
        setContentView(R.layout.dialog_my2)
    }




    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        window?.decorView?.setPadding(0,0,0,0)
        window?.decorView?.setBackgroundColor(Color.TRANSPARENT)
        window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        // The listener is attached when the dialog is first shown, but the callback is read at
        // click time, so setConfirmAction may be called before or after show().
        findViewById<View>(R.id.ok).setOnClickListener {
            confirmActionI?.invoke()
            dismiss()
        }
    }


    fun setTitle(text:String){
        findViewById<TextView>(R.id.titleContent).text=text
    }

    fun setContextText(text:String){
        findViewById<TextView>(R.id.contentText).text=text
    }



    private var confirmActionI:(()->Unit)? = null
    fun setConfirmAction(action:()->Unit){
        confirmActionI = action
    }

    fun setConfirmText(text:String){
        findViewById<TextView>(R.id.ok)?.text=text
    }

}
