/*
 * Lets JavaScript change the current activity's window from a JSON options string: system bar
 * layout, bar colors, icon appearance and the window's soft keyboard response. Both bridge methods
 * hop to the UI thread and do nothing when no activity is attached. Malformed JSON is treated as
 * an empty object, so every option takes its default. Colors that are blank or fail to parse keep
 * the window's current color.
 */
package com.peldavo.claw.common.rn.bridge.modules

import android.graphics.Color
import android.view.WindowManager
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsControllerCompat
import com.peldavo.claw.common.log.Logger
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.UiThreadUtil
import org.json.JSONObject

class RNSystemUiModule(
    private val reactContext: ReactApplicationContext
) : ReactContextBaseJavaModule(reactContext) {

    companion object {
        const val MODULE_NAME = "ClawSystemUiModule"
        private const val TAG = "RNSystemUiModule"
        private const val KEY_IMMERSIVE = "immersive"
        private const val KEY_STATUS_BAR_COLOR = "statusBarColor"
        private const val KEY_NAVIGATION_BAR_COLOR = "navigationBarColor"
        private const val KEY_STATUS_BAR_STYLE = "statusBarStyle"
        private const val KEY_NAVIGATION_BAR_STYLE = "navigationBarStyle"
        private const val KEY_KEYBOARD_MODE = "keyboardMode"
        private const val STYLE_DARK_CONTENT = "dark-content"
        private const val KEYBOARD_MODE_PAN = "pan"
        private const val KEYBOARD_MODE_NOTHING = "nothing"
    }

    override fun getName(): String = MODULE_NAME

    @ReactMethod
    fun setSystemBarsStyle(paramsJson: String = "{}") {
        UiThreadUtil.runOnUiThread {
            val activity = currentActivity ?: return@runOnUiThread
            val params = parseJson(paramsJson)
            // Immersive defaults to true, so an empty params object makes the decor stop fitting
            // system windows and lets content draw behind the bars.
            val immersive = params.optBoolean(KEY_IMMERSIVE, true)
            WindowCompat.setDecorFitsSystemWindows(activity.window, !immersive)
            // optString returns an empty string for an absent key, which parseColor maps to the
            // current color, so an omitted color stays unchanged.
            val statusBarColor = parseColor(params.optString(KEY_STATUS_BAR_COLOR), activity.window.statusBarColor)
            val navigationBarColor = parseColor(
                params.optString(KEY_NAVIGATION_BAR_COLOR),
                activity.window.navigationBarColor
            )
            activity.window.statusBarColor = statusBarColor
            activity.window.navigationBarColor = navigationBarColor
            val controller = WindowInsetsControllerCompat(activity.window, activity.window.decorView)
            val statusStyle = params.optString(KEY_STATUS_BAR_STYLE)
            // A blank style leaves the icon appearance as it is. "dark-content" in any letter case
            // turns light-bar appearance on, which gives dark icons, and any other non-blank value
            // turns it off.
            if (statusStyle.isNotBlank()) {
                controller.isAppearanceLightStatusBars = statusStyle.equals(STYLE_DARK_CONTENT, ignoreCase = true)
            }
            val navStyle = params.optString(KEY_NAVIGATION_BAR_STYLE)
            if (navStyle.isNotBlank()) {
                controller.isAppearanceLightNavigationBars = navStyle.equals(STYLE_DARK_CONTENT, ignoreCase = true)
            }
        }
    }

    @ReactMethod
    fun setPageLayoutInsets(paramsJson: String = "{}") {
        UiThreadUtil.runOnUiThread {
            val activity = currentActivity ?: return@runOnUiThread
            val params = parseJson(paramsJson)
            // Matching is case-insensitive. Any mode other than pan or nothing, including a
            // missing key, selects adjust-resize.
            val mode = params.optString(KEY_KEYBOARD_MODE).lowercase()
            val softInputMode = when (mode) {
                KEYBOARD_MODE_PAN -> WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN
                KEYBOARD_MODE_NOTHING -> WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING
                else -> WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE
            }
            // Replace only the adjust bits, keeping the current state bits.
            activity.window.setSoftInputMode(
                softInputMode or (activity.window.attributes.softInputMode and WindowManager.LayoutParams.SOFT_INPUT_MASK_ADJUST.inv())
            )
            Logger.d(TAG, "setPageLayoutInsets keyboardMode=$mode, params=$paramsJson")
        }
    }

    /**
     * Accepts whatever Color.parseColor accepts, plus "transparent" in any case. For example, "
     * #FF0000 " is trimmed and parsed to opaque red, while "#zz" throws inside parseColor and
     * returns the fallback.
     */
    private fun parseColor(rawColor: String?, fallback: Int): Int {
        val color = rawColor?.trim().orEmpty()
        if (color.isBlank()) return fallback
        if (color.equals("transparent", ignoreCase = true)) return Color.TRANSPARENT
        return try {
            Color.parseColor(color)
        } catch (_: Throwable) {
            fallback
        }
    }

    /**
     * Unparseable input becomes an empty object, so each option falls back to its default value.
     */
    private fun parseJson(raw: String): JSONObject {
        return try {
            JSONObject(raw)
        } catch (_: Throwable) {
            JSONObject()
        }
    }
}
