/*
 * Connects the TIMPush SDK to the app's IM session. `init` sets up one push listener, activity
 * lifecycle tracking and the foreground notification setting, but only once the privacy agreement
 * is accepted and mock mode is off. `registerAfterImLogin` and `unregisterAfterImLogout` then bind
 * and unbind the device's push registration around each IM login. Shared state in this object (the
 * setup flags, the started-activity counter and the registered/registering user ids) decides
 * whether a call repeats work, and the user-id fields change only inside `synchronized` blocks.
 * `init` must be called first, because the register and unregister paths need the `Application` it
 * stores.
 */
package com.peldavo.claw.common.network.im.push

import android.app.Activity
import android.app.Application
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.os.SystemClock
import com.peldavo.claw.common.app.AppConfig
import com.peldavo.claw.common.log.Logger
import com.peldavo.claw.features.auth.AuthState
import com.tencent.imsdk.v2.V2TIMCallback
import com.tencent.imsdk.v2.V2TIMConversationResult
import com.tencent.imsdk.v2.V2TIMManager
import com.tencent.imsdk.v2.V2TIMReceiveMessageOptInfo
import com.tencent.imsdk.v2.V2TIMValueCallback
import com.tencent.qcloud.tim.push.TIMPushCallback
import com.tencent.qcloud.tim.push.TIMPushListener
import com.tencent.qcloud.tim.push.TIMPushManager
import com.tencent.qcloud.tim.push.TIMPushMessage

object IMPushManager {
    private const val TAG = "IMPushManager"
    private const val TRACE_PREFIX = "tfling_push"
    private const val TIM_PUSH_CONFIG_FILE = "timpush-configs.json"

    /**
     * Set before any setup step runs, so the listener, lifecycle and popup steps happen at most
     * once. It stays false when `init` returns early for privacy or mock mode, so a later `init`
     * call can still complete setup.
     */
    private var initialized: Boolean = false

    /**
     * Guards `addPushListener`, so repeated calls never attach the same listener twice.
     */
    private var listenerRegistered: Boolean = false

    /**
     * Guards `registerActivityLifecycleCallbacks`; a second registration would count every start
     * and stop twice.
     */
    private var lifecycleRegistered: Boolean = false

    /**
     * Number of activities currently between `onActivityStarted` and `onActivityStopped`. Moving
     * from 0 to 1 triggers `doForeground`, and returning to 0 (outside configuration changes)
     * triggers `doBackground`.
     */
    private var startedActivityCount: Int = 0

    /**
     * Stored on every `init` call, before the privacy and mock checks. It is therefore non-null
     * once `init` has been called at all, even if setup was skipped.
     */
    private var app: Application? = null

    /**
     * IM user whose `registerPush` succeeded. Repeat calls for this user are skipped until logout
     * clears it.
     */
    private var registeredImUserId: String = ""

    /**
     * IM user with a `registerPush` call in flight. Callbacks compare against it, so a result that
     * arrives after logout or after another user's claim does not change state.
     */
    private var registeringImUserId: String = ""

    /**
     * `elapsedRealtime` of the last recorded success; it is used only to report the age in the
     * "already registered" log.
     */
    private var lastRegisterAtMs: Long = 0L

    fun init(application: Application) {
        app = application
        // The privacy and mock checks come before the `initialized` flag is set, so an early
        // return records only `app` and leaves `init` free to be retried.
        if (!AuthState.hasAcceptedPrivacyAgreement()) {
            logTrace("skip init: privacy not accepted")
            return
        }
        if (AppConfig.isMockMode) {
            logTrace("skip init: mock mode enabled")
            return
        }
        if (initialized) return
        initialized = true

        registerPushListener()
        registerAppLifecycleCallbacks(application)
        configureForegroundPopupSupport(source = "init")

        logTrace(
            "init complete package=${application.packageName} brand=${Build.BRAND} " +
                "manufacturer=${Build.MANUFACTURER} model=${Build.MODEL} " +
                "pushConfigExists=${hasTimPushConfig(application)} " +
                "timPushSdkAppId=${AppConfig.timPushSdkAppId} " +
                "timPushConfiguredSdkAppId=${AppConfig.timPushConfiguredSdkAppId ?: 0L} " +
                "imSdkAppId=${AppConfig.tencentImSdkAppId} " +
                "timPushSdkAppIdMismatch=${AppConfig.hasTimPushSdkAppIdMismatch} " +
                "honorMetaAppId=${readMetaDataValue(application, "com.hihonor.push.app_id")} " +
                "huaweiMetaAppId=${readMetaDataValue(application, "com.huawei.hms.client.appid")}"
        )
        // Logs whatever registration id the SDK holds at this moment; it is diagnostic only and
        // changes no state.
        queryRegistrationId(source = "init")
    }

    /**
     * Requests a push registration for the current IM login user, skipping users that are already
     * registered or mid-registration. Success and failure arrive asynchronously, and each callback
     * updates the claim fields only while its own claim is still current.
     */
    fun registerAfterImLogin() {
        if (!AuthState.hasAcceptedPrivacyAgreement()) {
            return
        }

        if (AppConfig.isMockMode) return
        val currentApp = app ?: run {
            logTrace("skip registerAfterImLogin: app is null")
            return
        }
        // Captured once here; the success callback records this value only while its claim is still
        // the current one.
        val imUserId = runCatching { V2TIMManager.getInstance().loginUser }.getOrDefault("").trim()
        logTrace(
            "registerAfterImLogin called imUser=${imUserId.ifBlank { "<blank>" }} " +
                "loginStatus=${runCatching { V2TIMManager.getInstance().loginStatus }.getOrDefault(-1)} " +
                "startedActivityCount=$startedActivityCount"
        )
        // The diagnostic queries run asynchronously and only log, so registration never waits on
        // them.
        dumpReceiveOptDiagnostics(source = "registerAfterImLogin")

        // The check and the claim happen in one lock, so two concurrent calls for the same user
        // cannot both pass. A blank id never matches either check, so a call with no login user is
        // never skipped here.
        synchronized(this) {
            if (imUserId.isNotBlank() && registeringImUserId == imUserId) {
                logTrace("skip registerPush: already registering imUser=$imUserId")
                return
            }
            if (imUserId.isNotBlank() && registeredImUserId == imUserId) {
                logTrace(
                    "skip registerPush: already registered imUser=$imUserId ageMs=${SystemClock.elapsedRealtime() - lastRegisterAtMs}"
                )
                return
            }
            // Example: while "u1" is registering, a call for "u2" replaces the claim with "u2". A
            // late `onSuccess` for "u1" then fails its comparison and does not mark "u1" as
            // registered.
            registeringImUserId = imUserId
        }

        // The claim is released on this early exit; otherwise every later call for the same user
        // would be skipped as "already registering".
        if (!hasTimPushConfig(currentApp)) {
            Logger.e(TAG, "skip registerPush: missing $TIM_PUSH_CONFIG_FILE in assets/")
            logTrace("skip registerPush: missing $TIM_PUSH_CONFIG_FILE in assets")
            synchronized(this) {
                registeringImUserId = ""
            }
            return
        }

        // The config values are read once into locals, so the logs and the `registerPush` request
        // report the same values.
        val mismatch = AppConfig.hasTimPushSdkAppIdMismatch
        val configuredTimPushSdkAppId = AppConfig.timPushConfiguredSdkAppId
        val timSdkAppId = AppConfig.timPushSdkAppId

        if (mismatch) {
            Logger.e(
                TAG,
                "TIM push SDKAppID mismatch, configured=${configuredTimPushSdkAppId ?: 0L} im=${AppConfig.tencentImSdkAppId}, fallback to im SDKAppID"
            )
        }

        // When SDKAppID mismatches, fallback to IM config (assets/timpush-configs.json) and ignore TIM_PUSH_APP_KEY.
        val appKey = if (mismatch) null else AppConfig.timPushAppKey.ifBlank { null }
        if (mismatch && AppConfig.timPushAppKey.isNotBlank()) {
            Logger.e(TAG, "ignore TIM_PUSH_APP_KEY because TIM_PUSH_SDK_APP_ID mismatched with IM SDKAppID")
        }

        logTrace(
            "registerPush start sdkAppId=$timSdkAppId appKeyPresent=${appKey != null} " +
                "configuredSdkAppId=${configuredTimPushSdkAppId ?: 0L} imSdkAppId=${AppConfig.tencentImSdkAppId} mismatch=$mismatch"
        )
        Logger.d(
            TAG,
            "registerPush request sdkAppId=$timSdkAppId appKeyPresent=${appKey != null}"
        )

        // `registerPush` takes the SDKAppID as an `Int`, so the `Long` from `AppConfig` is
        // converted with `toInt()`. A null `appKey` is passed when the key is blank or the ids
        // mismatch.
        TIMPushManager.getInstance().registerPush(
            currentApp,
            timSdkAppId.toInt(),
            appKey,
            object : TIMPushCallback<String>() {
                override fun onSuccess(token: String?) {
                    Logger.d(TAG, "registerPush success sdkAppId=$timSdkAppId token=${token ?: ""}")
                    logTrace("registerPush success sdkAppId=$timSdkAppId token=${maskToken(token)}")
                    logTrace("registerPush success rawToken sdkAppId=$timSdkAppId regId=${token ?: ""}")
                    // Locks on the outer object, not on the anonymous callback that `this` would
                    // name here. Success is recorded only if the claim still belongs to this
                    // call's user; if logout cleared it meanwhile, the result is only logged.
                    synchronized(this@IMPushManager) {
                        if (registeringImUserId == imUserId) {
                            registeredImUserId = imUserId
                            registeringImUserId = ""
                            lastRegisterAtMs = SystemClock.elapsedRealtime()
                        }
                    }
                    queryRegistrationId(source = "register-success")
                }

                override fun onError(code: Int, desc: String?, token: String?) {
                    Logger.e(
                        TAG,
                        "registerPush failed sdkAppId=$timSdkAppId code=$code desc=${desc ?: ""} token=${token ?: ""}"
                    )
                    logTrace("registerPush failed sdkAppId=$timSdkAppId code=$code desc=${desc ?: ""} token=${maskToken(token)}")
                    // Releases only this call's own claim, so the same user can retry later
                    // without undoing a newer claim.
                    synchronized(this@IMPushManager) {
                        if (registeringImUserId == imUserId) registeringImUserId = ""
                    }
                }
            }
        )
        // Both calls run right after the request is issued, not after its callback, so the id
        // logged here may predate this registration.
        configureForegroundPopupSupport(source = "registerAfterImLogin")
        queryRegistrationId(source = "register-requested")
    }

    /**
     * Clears local registration state and asks the SDK to unregister push. The SDK call is made
     * even if no registration was ever recorded.
     */
    fun unregisterAfterImLogout() {
        if (!AuthState.hasAcceptedPrivacyAgreement()) {
            return
        }

        if (AppConfig.isMockMode) return
        if (app == null) {
            logTrace("skip unRegisterPush: app is null")
            return
        }

        // Cleared before the SDK call, so any register callback still pending no longer matches
        // and cannot mark the user as registered after logout.
        synchronized(this) {
            registeredImUserId = ""
            registeringImUserId = ""
            lastRegisterAtMs = 0L
        }

        logTrace("unRegisterPush start")
        TIMPushManager.getInstance().unRegisterPush(
            object : TIMPushCallback<String>() {
                override fun onSuccess(token: String?) {
                    Logger.d(TAG, "unRegisterPush success token=${token ?: ""}")
                    logTrace("unRegisterPush success token=${token ?: ""}")
                    queryRegistrationId(source = "unregister-success")
                }

                override fun onError(code: Int, desc: String?, token: String?) {
                    Logger.e(TAG, "unRegisterPush failed code=$code desc=${desc ?: ""} token=${token ?: ""}")
                    logTrace("unRegisterPush failed code=$code desc=${desc ?: ""} token=${token ?: ""}")
                }
            }
        )
    }

    /**
     * Attaches `pushListener`, the single handler for received, revoked and clicked push messages.
     */
    private fun registerPushListener() {
        if (listenerRegistered) return
        TIMPushManager.getInstance().addPushListener(pushListener)
        listenerRegistered = true
        logTrace("addPushListener complete")
    }

    /**
     * Counts started activities across the whole app to detect foreground and background
     * transitions, which are then forwarded to the offline push manager.
     */
    private fun registerAppLifecycleCallbacks(application: Application) {
        if (lifecycleRegistered) return

        application.registerActivityLifecycleCallbacks(
            object : Application.ActivityLifecycleCallbacks {
                override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) = Unit

                // Only the 0→1 transition counts as entering the foreground; starting a second
                // activity while another is visible makes no SDK call.
                override fun onActivityStarted(activity: Activity) {
                    startedActivityCount += 1
                    if (startedActivityCount == 1) {
                        logTrace("app foreground activity=${activity.localClassName}")
                        syncForegroundState(source = "onActivityStarted:${activity.localClassName}")
                    }
                }

                override fun onActivityResumed(activity: Activity) = Unit

                override fun onActivityPaused(activity: Activity) = Unit

                override fun onActivityStopped(activity: Activity) {
                    // The clamp keeps the counter from going negative. For example, an activity
                    // started before these callbacks were registered would otherwise take the
                    // count from 0 to -1 when it stops.
                    startedActivityCount = (startedActivityCount - 1).coerceAtLeast(0)
                    logTrace(
                        "activity stopped name=${activity.localClassName} " +
                            "startedActivityCount=$startedActivityCount changingConfig=${activity.isChangingConfigurations}"
                    )
                    // Skipped during configuration changes, where the activity stops and a
                    // replacement starts right after, so a momentary count of 0 does not report
                    // background.
                    if (startedActivityCount == 0 && !activity.isChangingConfigurations) {
                        logTrace("app background activity=${activity.localClassName}")
                        syncBackgroundState(source = "onActivityStopped:${activity.localClassName}")
                    }
                }

                override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) = Unit

                override fun onActivityDestroyed(activity: Activity) = Unit
            }
        )

        lifecycleRegistered = true
        logTrace("registerActivityLifecycleCallbacks complete")
    }

    /**
     * Reports background to the offline push manager, passing 0 as the unread count, as the
     * success log shows. The call is skipped when IM is not logged in.
     */
    private fun syncBackgroundState(source: String) {
        if (!isImLoggedIn()) {
            logTrace("skip doBackground source=$source reason=im-not-login")
            return
        }

        V2TIMManager.getOfflinePushManager().doBackground(0, object : V2TIMCallback {
            override fun onSuccess() {
                logTrace("doBackground success source=$source unread=0")
            }

            override fun onError(code: Int, desc: String?) {
                logTrace("doBackground failed source=$source code=$code desc=${desc ?: ""}")
            }
        })
    }

    /**
     * Reports foreground to the offline push manager, again only while IM is logged in; the
     * outcome is only logged.
     */
    private fun syncForegroundState(source: String) {
        if (!isImLoggedIn()) {
            logTrace("skip doForeground source=$source reason=im-not-login")
            return
        }

        V2TIMManager.getOfflinePushManager().doForeground(object : V2TIMCallback {
            override fun onSuccess() {
                logTrace("doForeground success source=$source")
            }

            override fun onError(code: Int, desc: String?) {
                logTrace("doForeground failed source=$source code=$code desc=${desc ?: ""}")
            }
        })
    }

    /**
     * Asynchronous lookup of the SDK's current registration id. The `source` tag tells apart which
     * caller produced each log line.
     */
    private fun queryRegistrationId(source: String) {
        TIMPushManager.getInstance().getRegistrationID(
            object : TIMPushCallback<String>() {
                override fun onSuccess(regId: String?) {
                    logTrace("getRegistrationID success source=$source regId=${regId ?: ""}")
                }

                override fun onError(code: Int, desc: String?, regId: String?) {
                    logTrace(
                        "getRegistrationID failed source=$source code=$code desc=${desc ?: ""} regId=${regId ?: ""}"
                    )
                }
            }
        )
    }

    /**
     * Any exception thrown while reading the SDK status counts as not logged in.
     */
    private fun isImLoggedIn(): Boolean {
        // Login status 1 means logged in.
        return runCatching { V2TIMManager.getInstance().loginStatus == 1 }
            .getOrDefault(false)
    }

    /**
     * Applied from both `init` and `registerAfterImLogin`, with the same `true` argument each
     * time, so the setting is re-applied after each registration request.
     */
    private fun configureForegroundPopupSupport(source: String) {
        TIMPushManager.getInstance().disablePostNotificationInForeground(true)

        logTrace(
            "foregroundPopup disabled source=$source disablePostNotificationInForeground=true"
        )
    }

    /**
     * Returns an empty string when the package lookup throws or the key is absent. Values go
     * through `toString()`, so numeric meta-data comes back as its number's text.
     */
    private fun readMetaDataValue(application: Application, key: String): String {
        return runCatching {
            val appInfo = application.packageManager.getApplicationInfo(
                application.packageName,
                PackageManager.GET_META_DATA
            )
            appInfo.metaData?.get(key)?.toString() ?: ""
        }.getOrDefault("")
    }

    /**
     * Existence is tested by opening and immediately closing the asset; any exception, including
     * file not found, gives false.
     */
    private fun hasTimPushConfig(application: Application): Boolean {
        return runCatching {
            application.assets.open(TIM_PUSH_CONFIG_FILE).close()
            true
        }.getOrDefault(false)
    }

    /**
     * A received message stores the route found in its `ext`. A click first cancels the app's
     * active message notifications and then captures the route from the click's ext string.
     */
    private val pushListener = object : TIMPushListener() {
        override fun onRecvPushMessage(message: TIMPushMessage?) {
            // A null message or missing `ext` becomes an empty string, which is still passed to
            // the route store.
            val ext = message?.ext ?: ""
            logTrace(
                "onRecvPushMessage id=${message?.messageID ?: ""} title=${message?.title ?: ""} " +
                    "desc=${message?.desc ?: ""} ext=$ext"
            )
            IMPushClickRouteStore.rememberRouteFromExt(ext, "onRecvPushMessage:${message?.messageID ?: ""}")
        }

        override fun onRevokePushMessage(messageID: String?) {
            logTrace("onRevokePushMessage id=${messageID ?: ""}")
        }

        override fun onNotificationClicked(extString: String) {
            logTrace("onNotificationClicked ext=$extString")
            IMBackgroundMessageNotifier.cancelActiveMessageNotifications()
            val routeCaptured = IMPushClickRouteStore.captureFromExt(extString)
            logTrace("onNotificationClicked routeCaptured=$routeCaptured")
        }
    }

    private fun logTrace(message: String) {
        Logger.d(TAG, "$TRACE_PREFIX $message")
    }

    /**
     * Example: a token "abcdef123456" (12 chars) becomes "abcd***3456(len=12)". Tokens of 8
     * characters or fewer are returned as-is, and blank ones become "".
     */
    private fun maskToken(token: String?): String {
        val normalized = token.orEmpty().trim()
        if (normalized.isBlank()) return ""
        if (normalized.length <= 8) return normalized
        return "${normalized.take(4)}***${normalized.takeLast(4)}(len=${normalized.length})"
    }

    /**
     * Logs receive-option settings that could suppress pushes, using three asynchronous queries:
     * the global receive option, muted conversations, and per-user C2C options. The query is
     * skipped when IM is not logged in.
     */
    private fun dumpReceiveOptDiagnostics(source: String) {
        if (!isImLoggedIn()) {
            logTrace("skip dumpReceiveOptDiagnostics source=$source reason=im-not-login")
            return
        }

        V2TIMManager.getMessageManager().getAllReceiveMessageOpt(object : V2TIMValueCallback<V2TIMReceiveMessageOptInfo> {
            override fun onSuccess(optInfo: V2TIMReceiveMessageOptInfo?) {
                if (optInfo == null) {
                    logTrace("recvOpt all source=$source info=<null>")
                    return
                }
                logTrace(
                    "recvOpt all source=$source opt=${optInfo.allReceiveMessageOpt} " +
                        "startTs=${optInfo.startTimeStamp} duration=${optInfo.duration}"
                )
            }

            override fun onError(code: Int, desc: String?) {
                logTrace("recvOpt all failed source=$source code=$code desc=${desc ?: ""}")
            }
        })

        // Only one page is checked: up to 100 conversations starting from sequence 0.
        V2TIMManager.getConversationManager().getConversationList(0L, 100, object : V2TIMValueCallback<V2TIMConversationResult> {
            override fun onSuccess(result: V2TIMConversationResult?) {
                val allConversations = result?.conversationList.orEmpty()
                val muted = allConversations.filter { isMutedRecvOpt(it.recvOpt) }
                // Conversation type 1 is C2C, 2 is group.
                val c2cCount = allConversations.count { it.type == 1 }
                val groupCount = allConversations.count { it.type == 2 }
                logTrace(
                    "recvOpt conversations source=$source total=${allConversations.size} " +
                        "c2c=$c2cCount group=$groupCount muted=${muted.size}"
                )
                // At most 10 muted conversations are logged individually; the total muted count is
                // already in the summary line.
                muted.take(10).forEach { convo ->
                    logTrace(
                        "recvOpt muted source=$source convId=${convo.conversationID} type=${convo.type} " +
                            "userId=${convo.userID ?: ""} groupId=${convo.groupID ?: ""} recvOpt=${convo.recvOpt}"
                    )
                }

                // Collects up to 20 distinct, trimmed, non-blank C2C user ids. The per-user query
                // is skipped when none remain.
                val c2cIds = allConversations
                    .asSequence()
                    .filter { it.type == 1 }
                    .map { (it.userID ?: "").trim() }
                    .filter { it.isNotBlank() }
                    .distinct()
                    .take(20)
                    .toList()
                if (c2cIds.isNotEmpty()) {
                    V2TIMManager.getMessageManager().getC2CReceiveMessageOpt(
                        c2cIds,
                        object : V2TIMValueCallback<List<V2TIMReceiveMessageOptInfo>> {
                            override fun onSuccess(infos: List<V2TIMReceiveMessageOptInfo>?) {
                                val mutedInfos = infos.orEmpty().filter { isMutedRecvOpt(it.c2CReceiveMessageOpt) }
                                mutedInfos.take(20).forEach { info ->
                                    logTrace(
                                        "recvOpt c2c-muted source=$source userId=${info.userID ?: ""} " +
                                            "opt=${info.c2CReceiveMessageOpt}"
                                    )
                                }
                            }

                            override fun onError(code: Int, desc: String?) {
                                logTrace("recvOpt c2c failed source=$source code=$code desc=${desc ?: ""}")
                            }
                        }
                    )
                }
            }

            override fun onError(code: Int, desc: String?) {
                logTrace("recvOpt conversations failed source=$source code=$code desc=${desc ?: ""}")
            }
        })
    }

    /**
     * Receive-option values 1 through 4 count as muted here; 0 and any other value do not.
     */
    private fun isMutedRecvOpt(recvOpt: Int): Boolean {
        return recvOpt == 2 ||
            recvOpt == 3 ||
            recvOpt == 1 ||
            recvOpt == 4
    }
}
