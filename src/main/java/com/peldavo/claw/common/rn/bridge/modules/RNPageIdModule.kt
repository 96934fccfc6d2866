/*
 * Forwards page-tracking calls from JS to PageIdTracker and RefDigManager, and every method first
 * checks AuthState.hasAcceptedPrivacyAgreement. Before consent, setPageId does nothing and the
 * getters resolve fixed defaults without touching the SDK: "[]" for the ref path and "" for the
 * rest. After consent, each getter wraps its SDK read in runCatching and turns an exception into a
 * rejection with its own error code.
 */
package com.peldavo.claw.common.rn.bridge.modules

import androidx.lifecycle.LifecycleOwner
import com.peldavo.claw.features.auth.AuthState
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.gartalix.sdk.acanalyticssdk.page.PageIdTracker
import com.gartalix.sdk.acanalyticssdk.ref.RefDigManager

/**
 * RN 页面标识桥接模块。
 *
 * 作用：暴露页面打点 SDK 的 PageIdTracker / RefDigManager 能力给 React Native 通过 NativeModules 调用。
 * 注意：本模块只在用户已同意隐私协议后才执行实际操作。
 */
class RNPageIdModule(
    reactContext: ReactApplicationContext,
) : ReactContextBaseJavaModule(reactContext) {
    override fun getName(): String = MODULE_NAME

    @ReactMethod
    fun setPageId(pageId: String) {
        if (!AuthState.hasAcceptedPrivacyAgreement()) {
            return
        }
        val activity = currentActivity
        // When the current activity is a LifecycleOwner, the override is tied to that activity.
        // Otherwise, including when no activity is attached, the overload without an owner is
        // used. The pageId is trimmed in both branches.
        if (activity is LifecycleOwner) {
            PageIdTracker.getInstance().overridePageId(activity, pageId.trim())
        } else {
            PageIdTracker.getInstance().overridePageId(pageId.trim())
        }
    }

    @ReactMethod
    fun getRefPath(promise: Promise) {
        if (!AuthState.hasAcceptedPrivacyAgreement()) {
            promise.resolve("[]")
            return
        }
        runCatching {
            RefDigManager.getInstance().refPathJson
        }.onSuccess { json ->
            promise.resolve(json.takeUnless { it.isBlank() } ?: "[]")
        }.onFailure { throwable ->
            promise.reject("GET_REF_PATH_ERROR", throwable)
        }
    }

    @ReactMethod
    fun getCustomEventByUniqId(uniqId: String, promise: Promise) {
        if (!AuthState.hasAcceptedPrivacyAgreement()) {
            promise.resolve("")
            return
        }
        runCatching {
            // When no event exists for the trimmed id, the chain falls back to "", which matches
            // the result given before consent.
            RefDigManager.getInstance()
                .getCustomEventByUniqId(uniqId.trim())
                ?.toJSONObject()
                ?.toString()
                ?: ""
        }.onSuccess { json ->
            promise.resolve(json)
        }.onFailure { throwable ->
            promise.reject("GET_CUSTOM_EVENT_ERROR", throwable)
        }
    }

    @ReactMethod
    fun getCurrentPageId(promise: Promise) {
        if (!AuthState.hasAcceptedPrivacyAgreement()) {
            promise.resolve("")
            return
        }
        runCatching {
            RefDigManager.getInstance().currentPageId
        }.onSuccess {
            promise.resolve(it)
        }.onFailure {
            promise.reject("GET_CURRENT_PAGE_ERROR", it)
        }
    }

    @ReactMethod
    fun getPreviousRefJson(promise: Promise) {
        if (!AuthState.hasAcceptedPrivacyAgreement()) {
            promise.resolve("")
            return
        }
        runCatching {
            RefDigManager.getInstance().previousRefJson
        }.onSuccess {
            promise.resolve(it)
        }.onFailure {
            promise.reject("GET_PREVIOUS_REF_ERROR", it)
        }
    }

    companion object {
        const val MODULE_NAME = "RNPageIdModule"
    }
}
