package com.renlalio.baselibrary.model

import androidx.lifecycle.ViewModel
import com.android.volley.toolbox.StringRequest
import com.renlalio.baselibrary.BaseConstant
import com.renlalio.baselibrary.bean.UserInfo2
import com.renlalio.baselibrary.network.LocationNetworkUtil
import com.renlalio.baselibrary.utils.eLog
import com.renlalio.baselibrary.utils.iLog
import org.json.JSONObject

class LoginViewModel : ViewModel() {
    private var verifyCode: StringRequest? = null
    private var login: StringRequest? = null

    /**
     * 获取短信验证码
     */
    fun getVerifyCode(phone: String, success: () -> Unit, failed: (String) -> Unit) {
        verifyCode?.cancel()
        verifyCode = LocationNetworkUtil.sendPostSecret("http://api.example/location/user/sendCode",
            mapOf("mobile" to phone), {
                iLog(this, it, "验证码")
                try {
                    val jsonObject = JSONObject(it)
                    if (jsonObject.getInt("code") == 200) success() else failed(jsonObject.getString("msg"))
                } catch (e: Exception) {
                    failed("服务异常")
                }
            }, {
                failed("网络异常")
                eLog(this, it, "验证码")
            })
    }

    /**
     * 验证码登录，成功后服务端的用户信息成为当前用户
     */
    fun bindMobile(phone: String, code: String, success: () -> Unit, failed: (String) -> Unit) {
        login?.cancel()
        login = LocationNetworkUtil.sendPostSecret("http://api.example/location/user/login",
            mapOf("mobile" to phone, "code" to code, "user_type" to BaseConstant.user_type), {
                iLog(this, it, "登录")
                try {
                    val jsonObject = JSONObject(it)
                    if (jsonObject.getInt("code") == 200) {
                        UserInfo2.updateUserInfo(jsonObject.getJSONObject("data").toString())
                        success()
                    } else {
                        failed(jsonObject.getString("msg"))
                    }
                } catch (e: Exception) {
                    failed("登录失败")
                }
            }, {
                failed("登录失败")
                eLog(this, it, "登录")
            })
    }

    override fun onCleared() {
        super.onCleared()
        verifyCode?.cancel()
        login?.cancel()
    }
}
