/*
 * Holds a user profile parsed by Gson from JSON, and keeps the current profile in a shared
 * MutableLiveData. The stored JSON string in SPUtil is the single source: the LiveData is first
 * filled from it when the companion is initialised, and updateUserInfo writes the string and then
 * rereads it, so memory always mirrors what was saved.
 */
package com.renlalio.baselibrary.bean

import androidx.lifecycle.MutableLiveData
import com.google.gson.Gson
import com.renlalio.baselibrary.utils.SPUtil

/**
 * Every property has an initializer, so Gson can use the no-arg constructor and keys missing from
 * the JSON keep these defaults.
 */
class LoginBean {

    val gifts: String? = null
    val concern = 0
    val concerned= 0
    val id = 0L
    val type = 0
    val channelid: String? = null
    val openid: String? = null
    val unique: String? = null
    val checkpass: String? = null
    val nickname: String? = null
    val forbidreason: String? = null
    val forbidtime: String? = null
    val noticeid = 0
    val isforbid = 0
    val goldcoin = 0
    val activedays = 0
    val rich = 0
    val virginid = 0
    val credit = 0
    val invitation = 0
    val charm = 0
    val videoprice = 0
    val callprice = 0
    val password: String? = null
    val addplat = 0
    val usertype = 0
    val addver: String? = null
    val partner: String? = null
    val partnertime: String? = null
    val adduuid: String? = null
    val smallcash = 0
    val uuidfirst: String? = null
    val report = 0
    val cdrcount = 0
    val cdrtime = 0
    val logincount = 0
    val offlinemsg = 0
    val partnerlevel = 0
    val star = 0
    val view = 0
    val tv = 0
    val tvreceivecall = 0
    val amountmoney: String? = null
    val chargecount = 0
    val chargeold = 0
    val mobile: String? = null
    val lastplat: String? = null
    val lastip: String? = null
    val lasttime: String? = null
    val lastver: String? = null
    val lastuuid: String? = null
    val medals: String? = null
    val activetime: String? = null
    val addip: String? = null
    val addtime: String? = null
    val now: String? = null
    val vip = 0
    val vipexpiretime: String? = null


 companion object{

     private const val LOGIN_INFO = "login_info_key"

     /**
      * Starts as null when nothing valid is stored yet.
      */
     val liveData =MutableLiveData(readBean())

     fun isVip(): Boolean {
        // A missing profile counts as vip 0, so this returns false; vip 1 returns true.
        return liveData.value?.vip?:0>0
     }

     private fun readBean():LoginBean?{
         // Any parse exception is swallowed and turns into null.
         return try {
             Gson().fromJson(SPUtil.getInstance().getString(LOGIN_INFO), LoginBean::class.java)
         } catch (e: Exception) {
             null
         }
     }

     //刷新本地数据

     private fun refreshUserInfo(): LoginBean? {
       val value= readBean()
         // LiveData.setValue must run on the main thread, so updateUserInfo has the same
         // requirement.
         liveData.value=value
         return value
     }

     /**
      * If the string is not valid JSON, the LiveData becomes null.
      */
     fun updateUserInfo(str: String) {
         //更新本地数据
         SPUtil.getInstance().putString(LOGIN_INFO, str)
         //更新内存数据
         refreshUserInfo()
     }



 }

}
