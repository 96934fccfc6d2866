/*
 * Shows one React Native screen whose component name and initial props come from Intent extras
 * keyed by RNManager's constants. The name is taken from the name extra, else the routePath field
 * of the props JSON, else pages/debug, and is worked out again on each call. The props JSON
 * becomes the launch-options Bundle, with routePath added when the JSON has none. The activity is
 * bound to RouterManager only between onStart and onStop. Window styling is applied before
 * super.onCreate, and transitions are disabled on open and finish.
 */
package com.peldavo.claw.common.rn

import android.content.Context
import android.os.Bundle
import androidx.compose.ui.graphics.toArgb
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsControllerCompat
import com.peldavo.claw.common.i18n.LanguageManager
import com.peldavo.claw.common.log.Logger
import com.peldavo.claw.common.router.RouterManager
import com.peldavo.claw.common.ui.theme.UniClawPageStyle
import com.facebook.react.ReactActivity
import com.facebook.react.ReactActivityDelegate
import com.facebook.react.ReactRootView
import org.json.JSONArray
import org.json.JSONObject

/**
 * RN 容器：
 * - 缺少组件名时回退到 pages/debug
 * - 通过 Activity Intent 透传 RN 组件名与启动 props
 */
class ReactNativeActivity : ReactActivity() {

    override fun attachBaseContext(newBase: Context?) {
        // A null base is passed through unchanged.
        super.attachBaseContext(newBase?.let { LanguageManager.wrapContext(it) } ?: newBase)
    }

    override fun onStart() {
        super.onStart()
        RouterManager.bindRnActivity(this)
    }

    override fun onStop() {
        RouterManager.unbindRnActivity(this)
        super.onStop()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // These values are used only for the log line; the delegate resolves them again.
        val componentName = resolveComponentName()
        val initialPropsJson = resolveInitialPropsJson()
        Logger.d(
            TAG,
            "open RN container: component=$componentName, props=$initialPropsJson"
        )
        // Must run before super.onCreate hands control to the delegate, so the window is
        // edge-to-edge and coloured first.
        applyDefaultImmersiveStyle()
        super.onCreate(savedInstanceState)
        // 禁用页面转场动画
        overridePendingTransition(0, 0)
    }

    override fun finish() {
        super.finish()
        // 禁用销毁页面的转场动画
        overridePendingTransition(0, 0)
    }

    override fun getMainComponentName(): String {
        return resolveComponentName()
    }

    /**
     * The base delegate gets a null name; the override below reads the Intent each time it is
     * asked.
     */
    override fun createReactActivityDelegate() = object : ReactActivityDelegate(this, null) {
        override fun getMainComponentName(): String {
            return this@ReactNativeActivity.resolveComponentName()
        }

        override fun createRootView(): ReactRootView {
            return ReactRootView(this@ReactNativeActivity).apply {
                setBackgroundColor(UniClawPageStyle.pageBackground.toArgb())
            }
        }

        // A failure here is logged, and the result falls back to a Bundle that holds only
        // routePath.
        override fun getLaunchOptions(): Bundle? {
            return runCatching {
                val componentName = resolveComponentName()
                val json = resolveInitialPropsJson()
                parseLaunchOptions(componentName, json)
            }.onFailure { error ->
                Logger.e(TAG, "build launch options failed", error)
            }.getOrElse {
                Bundle().apply {
                    putString("routePath", resolveComponentName())
                }
            }
        }
    }

    /**
     * 将启动时的 JSON props 解析为 Bundle，供 RN 注册根组件时使用。
     */
    private fun parseLaunchOptions(routeName: String, rawJson: String): Bundle {
        // Malformed props become an empty object, so they yield just {routePath=routeName}; a
        // routePath already in the props is kept.
        val json = runCatching { JSONObject(rawJson) }.getOrDefault(JSONObject())
        if (!json.has("routePath")) {
            json.put("routePath", routeName)
        }
        return jsonToBundle(json)
    }

    private fun jsonToBundle(json: JSONObject): Bundle {
        val bundle = Bundle()
        val keys = json.keys()
        while (keys.hasNext()) {
            val key = keys.next()
            val value = json.opt(key)
            // JSON nulls are dropped instead of being stored as null entries.
            if (value == null || value == JSONObject.NULL) continue
            // org.json gives Integer for whole numbers that fit an int, and Long or Double
            // otherwise. Nested objects become child Bundles and arrays become their JSON text, so
            // {"id":3,"tags":[1,2]} yields int id=3 and string tags="[1,2]".
            when (value) {
                is String -> bundle.putString(key, value)
                is Boolean -> bundle.putBoolean(key, value)
                is Int -> bundle.putInt(key, value)
                is Long -> bundle.putLong(key, value)
                is Double -> bundle.putDouble(key, value)
                is Float -> bundle.putFloat(key, value)
                is JSONObject -> bundle.putBundle(key, jsonToBundle(value))
                is JSONArray -> bundle.putString(key, value.toString())
                else -> bundle.putString(key, value.toString())
            }
        }
        return bundle
    }

    private fun resolveComponentName(): String {
        // The value is trimmed, so a blank extra counts as missing.
        val fromIntent = intent?.getStringExtra(RNManager.EXTRA_COMPONENT_NAME)?.trim().orEmpty()
        if (fromIntent.isNotEmpty()) {
            return fromIntent
        }

        // If the JSON is malformed or has no routePath, the result is empty and the next fallback
        // is used.
        val fromProps = runCatching {
            val json = JSONObject(resolveInitialPropsJson())
            json.optString("routePath")
        }.getOrDefault("")
            .trim()
        if (fromProps.isNotEmpty()) {
            return fromProps
        }

        // 调试兜底：Intent 与 props 都未提供组件名
        val fallback = "pages/debug"
        // This can be logged several times per launch, since the name is resolved on every call.
        Logger.e(TAG, "missing RN component name, fallback=$fallback")
        return fallback
    }

    private fun resolveInitialPropsJson(): String {
        return intent?.getStringExtra(RNManager.EXTRA_INITIAL_PROPS_JSON).orEmpty()
    }

    /**
     * Activity 级别兜底样式。
     */
    private fun applyDefaultImmersiveStyle() {
        // Content draws under both transparent system bars. The light-appearance flags ask for
        // dark bar icons over the light page background.
        WindowCompat.setDecorFitsSystemWindows(window, false)
        window.decorView.setBackgroundColor(UniClawPageStyle.pageBackground.toArgb())
        window.statusBarColor = android.graphics.Color.TRANSPARENT
        window.navigationBarColor = android.graphics.Color.TRANSPARENT
        WindowInsetsControllerCompat(window, window.decorView).apply {
            isAppearanceLightStatusBars = true
            isAppearanceLightNavigationBars = true
        }
    }

    companion object {
        private const val TAG = "ReactNativeActivity"
    }
}
