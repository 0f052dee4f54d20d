/*
 * Logs each uncaught exception's stack trace, then passes it to the previous handler, if one was
 * given, so normal crash handling still runs.
 */
package com.renlalio.baselibrary

import com.renlalio.baselibrary.utils.eLog

internal class CrashHandler(val application: BaseApplication, var defaultHandler : Thread.UncaughtExceptionHandler?): Thread.UncaughtExceptionHandler{

    override fun uncaughtException(t: Thread, e: Throwable) {
        eLog(application,e.stackTraceToString(),"闪退")



        defaultHandler?.uncaughtException(t, e)

    }



}
