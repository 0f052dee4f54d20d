/*
 * Title bar view that inflates a light or dark variant from the isDarkFont attribute, which
 * defaults to true. It matches the status bar text colour to that variant and wires the back icon
 * to finish the host activity. It shows the title attribute, which setTitle can replace later.
 */
package com.renlalio.baselibrary.widget

import android.app.Activity
import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import com.gyf.immersionbar.ImmersionBar
import com.renlalio.baselibrary.R

class ActionBar @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defSty: Int = 0
) : FrameLayout(context, attrs, defSty) {

    init {
        val array = context.obtainStyledAttributes(attrs, R.styleable.ActionBar)
        val isDarkFont = array.getBoolean(R.styleable.ActionBar_isDarkFont,true)
        if (isDarkFont) LayoutInflater.from(context).inflate(R.layout.item_action_bar, this, true)
        else LayoutInflater.from(context).inflate(R.layout.item_action_bar2, this, true)
        fitsSystemWindows = true
        // Only a direct Activity context gets status bar styling and a working back button; any
        // other context skips both.
        if (context is Activity) {
            ImmersionBar.with(context).statusBarDarkFont(isDarkFont).init()
            findViewById<ImageView>(R.id.goBack).setOnClickListener { context.finish() }
        }
        findViewById<TextView>(R.id.titleText).apply {
            text = array.getString(R.styleable.ActionBar_title)
        }
        // Recycled only after the last read from the typed array.
        array.recycle()
    }

    fun setTitle(text:CharSequence) {
        findViewById<TextView>(R.id.titleText).text = text
    }
}
