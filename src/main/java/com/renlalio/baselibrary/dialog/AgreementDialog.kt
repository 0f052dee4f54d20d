package com.renlalio.baselibrary.dialog

import android.app.Activity
import android.content.Intent
import androidx.activity.ComponentActivity
import androidx.activity.result.contract.ActivityResultContracts
import com.renlalio.baselibrary.ui.OpenAgreementActivity

object AgreementDialog {

    /**
     * Runs onAgree at once when the agreement was accepted before. Otherwise asks on
     * OpenAgreementActivity, which stores the flag on agreement; refusing closes the activity.
     * Must be called before the activity is started (e.g. in onCreate).
     */
    fun showDialog(activity: ComponentActivity, onAgree: () -> Unit) {
        if (OpenAgreementActivity.isAgreement()) {
            onAgree()
            return
        }
        activity.registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
            if (it.resultCode == Activity.RESULT_OK) onAgree() else activity.finish()
        }.launch(Intent(activity, OpenAgreementActivity::class.java))
    }
}
