/*
 * Writes a fixed plan index into the activity's vipIndex when its view is tapped.
 */
package com.renlalio.location.activity

import android.view.View

class VipItemClickListener(private val index: Int, private val activity: OpenMemberActivity) : View.OnClickListener {

    override fun onClick(v: View?) {
        activity.vipIndex.value = index
    }

}
