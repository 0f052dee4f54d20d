package com.renlalio.location.activity

import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import com.renlalio.baselibrary.AboutActivity
import com.renlalio.baselibrary.BaseConstant
import com.renlalio.baselibrary.PrivacyStatementActivity
import com.renlalio.baselibrary.ui.AgreementContentActivity
import com.renlalio.baselibrary.ui.AgreementType
import com.renlalio.baselibrary.utils.clickStatistics
import com.renlalio.location.R

class SettingActivity : AppCompatActivity(R.layout.activity_setting) {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        findViewById<View>(R.id.settingAbout).setOnClickListener {
            startActivity(Intent(this, AboutActivity::class.java))
        }
        findViewById<View>(R.id.settingAgreement).setOnClickListener {
            startActivity(AgreementContentActivity.getIntent(this, AgreementType.fuwu))
        }
        findViewById<View>(R.id.settingPrivacy).setOnClickListener {
            clickStatistics(BaseConstant.s60008_my_privacy_policy)
            startActivity(Intent(this, PrivacyStatementActivity::class.java))
        }
    }
}
