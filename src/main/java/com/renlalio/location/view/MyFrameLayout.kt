/*
 * Reports each touch that starts inside this layout by setting touchValue to true before normal
 * dispatch. It does this whether or not a child handles the touch.
 */
package com.renlalio.location.view

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.widget.FrameLayout
import androidx.lifecycle.MutableLiveData

class MyFrameLayout @JvmOverloads constructor(
    context: Context,
    attributeSet: AttributeSet? = null,
    defStyle: Int = 0
) : FrameLayout(context, attributeSet, defStyle) {


    val touchValue: MutableLiveData<Boolean> = MutableLiveData()

    override fun dispatchTouchEvent(ev: MotionEvent?): Boolean {
        if (ev?.action == MotionEvent.ACTION_DOWN) {
            // This is set again on every down event, even when the value is already true.
            touchValue.value = true
        }
        return super.dispatchTouchEvent(ev)
    }
}
