package com.renlalio.baselibrary.utils

import android.content.Context
import com.renlalio.baselibrary.BaseApplication

/**
 * 本地键值存储，存于当前 Application
 */
class SPUtil private constructor() {

    private val sp get() = BaseApplication.context.getSharedPreferences("location_sp", Context.MODE_PRIVATE)

    fun getBoolean(key: String, default: Boolean = false) = sp.getBoolean(key, default)

    fun putBoolean(key: String, value: Boolean) = sp.edit().putBoolean(key, value).apply()

    fun getString(key: String, default: String = ""): String = sp.getString(key, default) ?: default

    fun putString(key: String, value: String) = sp.edit().putString(key, value).apply()

    fun getLong(key: String, default: Long = 0L) = sp.getLong(key, default)

    fun putLong(key: String, value: Long) = sp.edit().putLong(key, value).apply()

    companion object {
        private val spUtil by lazy { SPUtil() }

        fun getInstance() = spUtil
    }
}
