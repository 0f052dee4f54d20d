package com.renlalio.baselibrary.utils

import android.util.Log

private const val DEFAULT_TAG = "location"

private fun log(priority: Int, obj: Any?, msg: String?, tag: String) {
    Log.println(priority, tag, if (obj == null) "$msg" else "${obj.javaClass.simpleName}: $msg")
}

fun iLog(obj: Any?, msg: String?, tag: String) = log(Log.INFO, obj, msg, tag)

fun iLog(obj: Any?, msg: String?) = log(Log.INFO, obj, msg, DEFAULT_TAG)

fun iLog(msg: String?, tag: String = DEFAULT_TAG) = log(Log.INFO, null, msg, tag)

fun eLog(obj: Any?, msg: String?, tag: String) = log(Log.ERROR, obj, msg, tag)

fun eLog(obj: Any?, msg: String?) = log(Log.ERROR, obj, msg, DEFAULT_TAG)

fun eLog(msg: String?, tag: String = DEFAULT_TAG) = log(Log.ERROR, null, msg, tag)

fun dLog(obj: Any?, msg: String?, tag: String) = log(Log.DEBUG, obj, msg, tag)
