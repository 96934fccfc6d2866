/*
 * Application entry point that gives React Native its host from RNManager and wraps the base
 * context for the app language. onCreate attaches RNManager before AppInitializer.init, so the
 * privacy-gated warm-up can run, and binds the router last.
 */
package com.peldavo.claw.common.app

import android.app.Application
import android.content.Context

import com.peldavo.claw.common.i18n.LanguageManager
import com.peldavo.claw.common.rn.RNManager
import com.peldavo.claw.common.router.RouterManager
import com.facebook.react.ReactApplication
import com.facebook.react.ReactNativeHost

class ClawApplication : Application(), ReactApplication {
    override val reactNativeHost: ReactNativeHost
        get() = RNManager.reactNativeHost

    /** 安装应用级语言上下文。 */
    override fun attachBaseContext(base: Context?) {
        // A null base is passed through unwrapped.
        super.attachBaseContext(base?.let(LanguageManager::wrapContext) ?: base)
    }

    /** 初始化应用单例、基础设施和第三方能力。 */
    override fun onCreate() {
        super.onCreate()
        RNManager.attach(this)
        AppInitializer.init(this)
        RouterManager.bindAppContext(this)
    }
}
