/*
 * Gives JavaScript promise-based key-value storage. Three reserved keys go to PreferenceManager's
 * token, user id and signature accessors. Every other key goes to a private SharedPreferences file
 * that is opened on first use. Each method resolves its promise on success and rejects it with its
 * own error code on any throwable.
 */
package com.peldavo.claw.common.rn.bridge.modules

import android.content.Context
import android.content.SharedPreferences
import com.peldavo.claw.common.storage.PreferenceManager
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod

class RNStorageModule(
    private val reactContext: ReactApplicationContext
) : ReactContextBaseJavaModule(reactContext) {

    companion object {
        const val MODULE_NAME = "ClawStorageModule"
        private const val FALLBACK_PREF_FILE = "claw_rn_pref"
        private const val KEY_TOKEN = "claw_token"
        private const val KEY_USER_ID = "claw_user_id"
        private const val KEY_USER_SIG = "claw_user_sig"
    }

    // Keys not backed by PreferenceManager are kept in a module-local preference file.
    private val fallbackPref: SharedPreferences by lazy {
        reactContext.getSharedPreferences(FALLBACK_PREF_FILE, Context.MODE_PRIVATE)
    }

    override fun getName(): String = MODULE_NAME

    @ReactMethod
    fun setItem(key: String, value: String, promise: Promise) {
        try {
            // Reserved keys are matched after trimming, but fallback storage uses the key as
            // given. So " claw_token" reaches PreferenceManager, while " foo" and "foo" are
            // separate fallback entries.
            when (key.trim()) {
                KEY_TOKEN -> PreferenceManager.saveToken(value)
                KEY_USER_ID -> PreferenceManager.saveUserId(value)
                KEY_USER_SIG -> PreferenceManager.saveUserSig(value)
                else -> fallbackPref.edit().putString(key, value).apply()
            }
            // For fallback keys, apply() updates memory at once and writes to disk asynchronously,
            // so the promise resolves before the value is persisted.
            promise.resolve(null)
        } catch (t: Throwable) {
            promise.reject("E_STORAGE_SET", t)
        }
    }

    @ReactMethod
    fun getItem(key: String, promise: Promise) {
        try {
            val value = when (key.trim()) {
                KEY_TOKEN -> PreferenceManager.getAccessToken()
                KEY_USER_ID -> PreferenceManager.getUserId()
                KEY_USER_SIG -> PreferenceManager.getUserSig()
                else -> fallbackPref.getString(key, "").orEmpty()
            }
            promise.resolve(value)
        } catch (t: Throwable) {
            promise.reject("E_STORAGE_GET", t)
        }
    }

    @ReactMethod
    fun removeItem(key: String, promise: Promise) {
        try {
            when (key.trim()) {
                // The token is removed through clearTokens. The user id and signature are cleared
                // by saving an empty string instead of deleting the entry.
                KEY_TOKEN -> PreferenceManager.clearTokens()
                KEY_USER_ID -> PreferenceManager.saveUserId("")
                KEY_USER_SIG -> PreferenceManager.saveUserSig("")
                else -> fallbackPref.edit().remove(key).apply()
            }
            promise.resolve(null)
        } catch (t: Throwable) {
            promise.reject("E_STORAGE_REMOVE", t)
        }
    }
}
