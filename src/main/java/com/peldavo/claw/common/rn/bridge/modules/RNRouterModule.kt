/*
 * Exposes navigation to React Native JavaScript through a bridge module, and each method runs its
 * work on the UI thread. navigateRN parses the params JSON and strips the replace flag. If
 * RouterManager retains the route as native, it opens a native route and closes the current
 * screen. Otherwise it opens an RN component with the params as initial props. navigateNative and
 * back also close the current activity, and they fall back to RouterManager when no activity is
 * attached.
 */
package com.peldavo.claw.common.rn.bridge.modules

import android.app.Activity
import com.peldavo.claw.common.log.Logger
import com.peldavo.claw.common.router.RouterManager
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.UiThreadUtil
import org.json.JSONObject

class RNRouterModule(
    private val reactContext: ReactApplicationContext
) : ReactContextBaseJavaModule(reactContext) {

    companion object {
        const val MODULE_NAME = "ClawRouterModule"
        private const val TAG = "RNRouterModule"
        private const val REPLACE_KEY = "__replace"
        private const val ROUTE_PATH_KEY = "routePath"
    }

    override fun getName(): String = MODULE_NAME

    @ReactMethod
    fun navigateRN(routeName: String, paramsJson: String = "{}") {
        UiThreadUtil.runOnUiThread {
            val params = parseJson(paramsJson)
            // The __replace flag is read and then removed, so it reaches neither the native route
            // nor the initial props. For example, {"__replace":true,"id":3} becomes {"id":3} with
            // replace set to true.
            val replace = params.optBoolean(REPLACE_KEY, false)
            params.remove(REPLACE_KEY)
            if (RouterManager.isNativeRetainedRoute(routeName)) {
                val nativeRoute = RouterManager.buildRouteForNative(routeName, params.toString())
                if (replace) {
                    RouterManager.navigateReplacingCurrent(nativeRoute)
                } else {
                    RouterManager.navigate(nativeRoute)
                }
                // The current activity is finished after the native route is started, so the RN
                // screen does not stay beneath the native page.
                finishCurrentActivity()
                Logger.d(TAG, "navigateRN fallback native route=$nativeRoute")
                return@runOnUiThread
            }
            // An explicit routePath in params wins; otherwise the component name is copied in, so
            // route "Home" with {} gives {"routePath":"Home"}.
            if (!params.has(ROUTE_PATH_KEY)) {
                params.put(ROUTE_PATH_KEY, routeName)
            }
            val paramsJson = params.toString()
            RouterManager.navigateToRN(
                componentName = routeName,
                initialPropsJson = paramsJson,
                replaceCurrent = replace,
                sourceActivity = currentActivity as? Activity
            )
            Logger.d(TAG, "navigateRN route=$routeName, params=$paramsJson")
        }
    }

    @ReactMethod
    fun navigateNative(pageName: String, paramsJson: String = "{}") {
        UiThreadUtil.runOnUiThread {
            val route = RouterManager.buildRouteForNative(pageName, paramsJson)
            RouterManager.navigate(route)
            finishCurrentActivity()
            Logger.d(TAG, "navigateNative page=$pageName, params=$paramsJson, route=$route")
        }
    }

    @ReactMethod
    fun back() {
        UiThreadUtil.runOnUiThread {
            if (!finishCurrentActivity()) {
                RouterManager.back()
            }
            Logger.d(TAG, "back")
        }
    }

    /**
     * Tries the module's current activity first, then the context's, and returns true if one was
     * finished. Otherwise it returns RouterManager.finishRnActivity's result, which back uses to
     * decide whether to call RouterManager.back.
     */
    private fun finishCurrentActivity(): Boolean {
        val activity = currentActivity ?: reactContext.currentActivity
        if (activity != null) {
            activity.finish()
            return true
        }
        return RouterManager.finishRnActivity()
    }

    /**
     * Malformed or non-object JSON becomes an empty object, so callers go on with defaults instead
     * of throwing.
     */
    private fun parseJson(raw: String): JSONObject {
        return try {
            JSONObject(raw)
        } catch (_: Throwable) {
            JSONObject()
        }
    }
}
