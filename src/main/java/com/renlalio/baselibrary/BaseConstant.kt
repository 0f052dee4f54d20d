/*
 * Holds app-wide state and constants: a context taken from BaseApplication, activity classes
 * assigned from outside, a main-thread Handler, a Volley queue and a build channel that are each
 * built lazily, derived version and app names, and string event keys. Because context and
 * displayMetrics are read when the object first loads, BaseApplication.onCreate must have set its
 * context before any member here is used, or the lateinit read throws. Version name and app name
 * are getters that query the package manager on every access, while the lazy members are built
 * once on first use.
 */
package com.renlalio.baselibrary

import android.app.Activity
import android.app.Application
import android.os.Handler
import android.os.Looper
import android.util.DisplayMetrics
import com.android.volley.RequestQueue
import com.android.volley.toolbox.Volley
import com.renlalio.mybase.BuildConfig

object BaseConstant {

    /**
     * Read once at object initialization, so touching BaseConstant from attachBaseContext or
     * before Application.onCreate fails here.
     */
    val context: Application = BaseApplication.context

    const val user_type:Int = 19


    /**
     *主界面
     */
    var homeActivityCls: Class<out Activity>? = null

    /**
     * 启动页
     */
    var splashActivityCls: Class<out Activity>? = null

    /**
     * Like the home and splash classes above, this stays null until it is assigned from outside
     * this object, which never sets any of them.
     */
    var splashAdActivityCls: Class<out Activity>?=null

    /**
     * Bound to the main looper, so posted work runs on the UI thread whichever thread posts it; it
     * is created on first access.
     */
    val mainHandler: Handler by lazy {
        createMainHandler()
    }

    /**
     * 网路请求对象
     */
    val volley: RequestQueue by lazy {
        // Built once on first access with the application context, so the queue is not tied to any
        // single activity.
        createVolley()
    }

    /**
     * Queried from the package manager on every read rather than cached.
     */
    val versionName: String
        get() = context.packageManager.getPackageInfo(context.packageName, 0).versionName

    val appName: String
        get() = context.applicationInfo.loadLabel(context.packageManager).toString()

    /**
     * Fixed per build and cached on first read.
     */
    val channel:String by lazy {
        createChannel()
    }

    /**
     * Captured once from the application's resources when the object loads.
     */
    val displayMetrics: DisplayMetrics = context.resources.displayMetrics

    /**
     * Event keys: each value equals the constant name without its leading s, and the number prefix
     * groups related keys.
     */
    const val s10000_goto_login = "10000_goto_login"
    const val s10001_quick_loginview_alert = "10001_quick_loginview_alert"
    const val s10002_quick_login_success = "10002_quick_login_success"
    const val s10003_sms_loginview_click = "10003_sms_loginview_click"
    const val s10004_sms_loginview_click = "10004_sms_loginview_click"
    const val s10005_get_sms_code_click = "10005_get_sms_code_click"
    const val s10006_get_sms_code_success = "10006_get_sms_code_success"
    const val s10007_get_sms_code_failed = "10007_get_sms_code_failed"
    const val s10008_sms_login_click = "10008_sms_login_click"
    const val s10009_sms_login_success = "10009_sms_login_success"
    const val s10010_sms_login_failed = "10010_sms_login_failed"
    const val s10011_sms_quick_login_click = "10011_sms_quick_login_click"

    const val s20001_addfriends = "20001_addfriends"
    const val s20002_friend_phonenum_click = "20002_friend_phonenum_click"
    const val s20003_friend_track = "20003_friend_track"
    const val s20004_manage_click = "20004_manage_click"
    const val s20005_track = "20005_track"
    const val s20006_delete_friend = "20006_delete_friend"
    const val s20007_edit_remarks = "20007_edit_remarks"
    const val s20008_delete_blacklist = "20008_delete_blacklist"
    const val s20009_add_blacklist = "20009_add_blacklist"
    const val s21001_location_addlocation = "21001_location_addlocation"
    const val s21002_importaddressbook = "21002_importaddressbook"
    const val s21003_add_wxfriend = "21003_add_wxfriend"

    const val s30000_recharge_page = "30000_recharge_page"
    const val s30001_click_12months = "30001_click_12months"
    const val s30002_click_6months = "30002_click_6months"
    const val s30003_click_1months = "30003_click_1months"
    const val s30004_click_permanent = "30004_click_permanent"
    const val s30005_wechatpay_click = "30005_wechatpay_click"
    const val s30006_alipay_click = "30006_alipay_click"
    const val s30007_paysuccess = "30007_paysuccess"
    const val s30008_paycancel = "30008_paycancel"
    const val s30009_payerror = "30009_payerror"
    const val s30010_callback = "30010_callback"
    const val s30011_callback_exit = "30011_callback_exit"
    const val s30012_callback_opening = "30012_callback_opening"

    const val s40001_map_track = "40001_map_track"
    const val s40002_map_addfriend = "40002_map_addfriend"

    const val s50001_urgent_button_click = "50001_urgent_button_click"
    const val s50002_urgent_add = "50002_urgent_add"
    const val s50003_address = "50003_address"
    const val s50004_help = "50004_help"

    const val s60001_my_head_login = "60001_my_head_login"
    const val s60002_my_open_vip = "60002_my_open_vip"
    const val s60003_my_exit = "60003_my_exit"
    const val s60004_my_share = "60004_my_share"
    const val s60005_my_qa = "60005_my_qa"
    const val s60006_my_customer_service = "60006_my_customer_service"
    const val s60007_my_permission_setting = "60007_my_permission_setting"
    const val s60008_my_privacy_policy = "60008_my_privacy_policy"
    const val s60009_my_log_off = "60009_my_log_off"
    const val s70001_alert1_these_places = "70001_alert1_these_places"
    const val s70003_alert4_purchase = "70003_alert4_purchase"
    const val s70004_alert1_x = "70004_alert1_x"
    const val s70005_alert1_sure = "70005_alert1_sure"
    const val s70006_alert12_x = "70006_alert12_x"
    const val s70007_alert2_sure = "70007_alert2_sure"
    const val s70008_alert3_x = "70008_alert3_x"
    const val s70009_alert3_sure = "70009_alert3_sure"
    const val s70010_alert4_x = "70010_alert4_x"
    const val s70011_alert4_sure = "70011_alert4_sure"
    const val s700012_alert2_positioning_success = "700012_alert2_positioning_success"
    const val s700012_alert3_locking = "700012_alert3_locking"
    const val s99999_activation = "99999_activation"

    private fun createMainHandler() = Handler(Looper.getMainLooper())

    private fun createVolley(): RequestQueue = Volley.newRequestQueue(context)

    /**
     * Reads FLAVOR from the com.renlalio.mybase BuildConfig, not from a class in this package.
     */
    private fun createChannel(): String = BuildConfig.FLAVOR

}
