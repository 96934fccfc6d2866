/*
 * Keeps the application context that init stores; appContext throws until init has run.
 */
package com.peldavo.claw.common.app

import android.app.Application
import android.content.Context

/**
 * 持有 Application Context，供无法拿到 Context 的网络层与工具类使用。
 */
object AppEnv {
    @Volatile
    private var context: Context? = null

    fun init(app: Application) {
        context = app.applicationContext
    }

    fun appContext(): Context = context ?: error("AppEnv.init(app) has not been called")
}
