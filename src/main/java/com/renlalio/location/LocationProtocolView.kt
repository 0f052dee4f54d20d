/*
 * Agreement row that starts selected and flips its selected state on each tap, so callers can read
 * isSelected for the current choice.
 */
package com.renlalio.location

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.FrameLayout
import android.widget.TextView
import com.renlalio.baselibrary.ui.WebViewActivity

class LocationProtocolView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyle: Int = 0,
) : FrameLayout(context, attrs, defStyle) {
    init {
        LayoutInflater.from(context).inflate(R.layout.view_loaction_protocol, this)
        isSelected = true
        setOnClickListener {
            it.isSelected = !it.isSelected
        }

        val locationProtocol = findViewById<TextView>(R.id.locationProtocol)
        // This listener takes the tap on the link text, so opening the page does not toggle the
        // row.
        locationProtocol.setOnClickListener { context.startActivity(WebViewActivity.getLocationProtocolIntent(context)) }

    }
}
