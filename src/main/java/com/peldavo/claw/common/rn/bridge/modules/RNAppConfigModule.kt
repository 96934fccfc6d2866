/*
 * Exposes the native API base URL to JS as a constant named apiBaseUrl under the module name
 * ClawAppConfigModule. JS reads it from the getConstants map rather than through a method call.
 */
package com.peldavo.claw.common.rn.bridge.modules

import com.peldavo.claw.common.app.AppConfig
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule

/**
 * JS 常量输出模块。
 *
 * 作用：
 * - 把原生 `AppConfig` 中的接口域名输出给 JS 侧。
 *
 * 输出字段：
 * - apiBaseUrl: 原生配置中的接口域名（末尾 `/` 已去除）
 */
class RNAppConfigModule(
    reactContext: ReactApplicationContext,
) : ReactContextBaseJavaModule(reactContext) {
    override fun getName(): String = MODULE_NAME

    override fun getConstants(): MutableMap<String, Any> {
        // trimEnd strips every trailing slash, not just one, so a value ending in "/api//" becomes
        // ".../api". JS can then append paths that start with "/".
        val normalizedApiBaseUrl = AppConfig.getApiBaseUrl().trimEnd('/')
        return mutableMapOf(
            KEY_API_BASE_URL to normalizedApiBaseUrl,
        )
    }

    companion object {
        const val MODULE_NAME: String = "ClawAppConfigModule"
        private const val KEY_API_BASE_URL: String = "apiBaseUrl"
    }
}
