/*
 * Gates debug and error output to Android Log behind a flag that init sets from the app's
 * debuggable bit; until init runs, every call is dropped.
 */
package com.peldavo.claw.common.log

import android.content.Context
import android.content.pm.ApplicationInfo
import android.util.Log

object Logger {

    private const val DEFAULT_TAG = "Claw"

    private var enabled: Boolean = false

    fun init(context: Context) {
        // The masked bit is nonzero only for debuggable builds.
        enabled = context.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE != 0
    }

    fun d(message: String) {
        d(DEFAULT_TAG, message)
    }

    fun d(tag: String, message: String) {
        if (enabled) {
            Log.d(tag, message)
        }
    }

    fun e(message: String, tr: Throwable? = null) {
        e(DEFAULT_TAG, message, tr)
    }

    fun e(tag: String, message: String, tr: Throwable? = null) {
        if (enabled) {
            Log.e(tag, message, tr)
        }
    }

}
