/*
 * Holds a device-risk token from the SecurityDevice SDK, gated by user consent. Granting consent
 * or asking for a token starts SDK initialisation and a background refresh. The refresh writes
 * into a cached field that callers read synchronously, so results arrive later. Revoking consent
 * clears the cache, and a refresh that finishes after revocation is discarded because consent is
 * rechecked under initLock before writing.
 */
package com.peldavo.claw.common.device

import android.content.Context
import android.text.TextUtils
import com.peldavo.claw.common.log.Logger
import java.util.concurrent.atomic.AtomicBoolean
import net.security.device.api.SecurityDevice
import net.security.device.api.SecurityInitListener

object AliyunRiskDeviceTokenProvider {
    private const val TAG = "AliyunRiskDeviceToken"
    private const val SC_SUCCESS = 10000
    private const val MIN_REFRESH_INTERVAL_MS = 30_000L
    private const val TOKEN_FETCH_DELAY_MS = 2_000L

    private val initLock = Any()
    @Volatile private var initRequested = false
    @Volatile private var initialized = false
    @Volatile private var consentGranted = false
    @Volatile private var deviceToken: String = ""
    @Volatile private var lastRefreshAtMs: Long = 0L

    private val refreshing = AtomicBoolean(false)

    fun onConsentGranted(context: Context) {
        consentGranted = true
        val appContext = context.applicationContext
        ensureInit(appContext)
        triggerRefreshAsync(appContext)
    }

    fun onConsentRevoked() {
        synchronized(initLock) {
            consentGranted = false
            deviceToken = ""
        }
    }

    fun getCachedToken(): String = deviceToken

    fun getTokenForSmsRisk(context: Context): String {
        if (!consentGranted) return ""
        val appContext = context.applicationContext
        ensureInit(appContext)
        triggerRefreshAsync(appContext)
        // Returns whatever is already cached; the refresh started above waits at least 2 seconds
        // first, so it can only affect later calls.
        return deviceToken
    }

    private fun ensureInit(context: Context) {
        // Unlocked fast path; the same check is repeated under the lock so two racing callers
        // cannot both start initialisation.
        if (initialized || initRequested) return
        val sceneId = "YOUR_ALIYUN_APP_KEY".trim()
        if (sceneId.isBlank()) return

        synchronized(initLock) {
            if (initialized || initRequested) return
            initRequested = true
            val options = HashMap<String, String>()
            options["DataType"] = SecurityDevice.NO_IDENTIFY_DEVICE_DATA.toString()

            SecurityDevice.getInstance().initWithOptions(
                context,
                sceneId,
                options,
                object : SecurityInitListener {
                    override fun onInitFinish(code: Int) {
                        if (code == SC_SUCCESS) {
                            initialized = true
                            Logger.d(TAG, "init success")
                        } else {
                            Logger.e(TAG, "init failed, code=$code")
                        }
                        // Cleared on both outcomes, so after a failed init a later ensureInit call
                        // can try again.
                        initRequested = false
                    }
                }
            )
        }
    }

    private fun triggerRefreshAsync(context: Context) {
        val now = System.currentTimeMillis()
        // The timestamp is taken before fetching, so even a failed attempt blocks new ones for 30
        // s: a refresh at t=0 makes a call at t=10 s return here.
        if (now - lastRefreshAtMs < MIN_REFRESH_INTERVAL_MS) return
        // At most one refresh thread runs at a time; the finally block releases the flag.
        if (!refreshing.compareAndSet(false, true)) return

        lastRefreshAtMs = now
        val appContext = context.applicationContext
        Thread {
            try {
                Thread.sleep(TOKEN_FETCH_DELAY_MS)
                val token = fetchTokenIfReady(appContext)
                if (!token.isNullOrBlank()) {
                    synchronized(initLock) {
                        // Rechecked under initLock so a token fetched after onConsentRevoked is
                        // never stored.
                        if (consentGranted) deviceToken = token
                    }
                }
            } catch (e: InterruptedException) {
                Thread.currentThread().interrupt()
                Logger.e(TAG, "token refresh interrupted", e)
            } catch (e: Throwable) {
                Logger.e(TAG, "token refresh failed", e)
            } finally {
                refreshing.set(false)
            }
        }.start()
    }

    private fun fetchTokenIfReady(context: Context): String? {
        // Before init succeeds nothing is fetched; this retries init and leaves the cached token
        // unchanged.
        if (!initialized) {
            ensureInit(context)
            return null
        }

        val result = SecurityDevice.getInstance().deviceToken ?: return null
        if (result.code != SC_SUCCESS) {
            Logger.e(TAG, "getDeviceToken failed, code=${result.code}")
            return null
        }

        val token = result.token
        if (TextUtils.isEmpty(token)) return null
        return token
    }
}
