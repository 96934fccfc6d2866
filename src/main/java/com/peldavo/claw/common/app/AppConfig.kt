/*
 * Serves two kinds of settings: plain values read from a properties file bundled in assets, and
 * two persisted switches (mock data mode and allowUnsafeSsl) published as StateFlows. The file is
 * loaded once, on first access of any setting, and every plain getter reads that loaded Properties
 * again on each access, trimmed, so a missing key reads as an empty string. Each switch starts
 * from its saved preference, with the bundled value as the default. Setters write the preference
 * first and then publish the value to collectors. init re-reads both preferences, so it overwrites
 * flows that were created before preferences were ready.
 */
package com.peldavo.claw.common.app

import com.peldavo.claw.common.storage.PreferenceManager
import java.util.Properties
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * 应用配置：默认值读自随应用发布的 assets/app_config.properties；
 * 数据模式（mock/real）与不安全 SSL 开关持久化在 PreferenceManager，并以 StateFlow 发布。
 */
object AppConfig {
    private const val SETTINGS_FILE = "app_config.properties"

    /**
     * The first access needs AppEnv.init to have run, or appContext throws. A missing file makes
     * assets.open throw, and lazy tries again on the next access.
     */
    private val settings: Properties by lazy {
        Properties().apply {
            AppEnv.appContext().assets.open(SETTINGS_FILE).reader(Charsets.UTF_8).use { load(it) }
        }
    }

    private fun setting(key: String): String = settings.getProperty(key).orEmpty().trim()

    private val mockModeState by lazy {
        // toBoolean is true only for "true", ignoring case, so an empty or missing default gives
        // false.
        MutableStateFlow(PreferenceManager.getUseMock(setting("use_mock").toBoolean()))
    }
    private val allowUnsafeSslState by lazy {
        MutableStateFlow(PreferenceManager.getAllowUnsafeSsl(setting("allow_unsafe_ssl").toBoolean()))
    }

    /** 读取持久化的开关（PreferenceManager 需已初始化）。 */
    fun init() {
        mockModeState.value = PreferenceManager.getUseMock(setting("use_mock").toBoolean())
        allowUnsafeSslState.value = PreferenceManager.getAllowUnsafeSsl(setting("allow_unsafe_ssl").toBoolean())
    }

    /** Also callable as `isMockMode()` and `setMockMode(v)`, the accessor spellings some callers use. */
    var isMockMode: Boolean
        /**
         * The JvmName renames are needed because the default accessors would be isMockMode() and
         * setMockMode(Boolean), which clash on the JVM with the two functions declared below.
         */
        @JvmName("mockModeValue") get() = mockModeState.value
        @JvmName("updateMockMode") set(value) {
            PreferenceManager.saveUseMock(value)
            mockModeState.value = value
        }

    fun isMockMode(): Boolean = isMockMode

    fun setMockMode(value: Boolean) {
        isMockMode = value
    }

    fun modeFlow(): StateFlow<Boolean> = mockModeState.asStateFlow()

    var allowUnsafeSsl: Boolean
        get() = allowUnsafeSslState.value
        set(value) {
            PreferenceManager.saveAllowUnsafeSsl(value)
            allowUnsafeSslState.value = value
        }

    fun allowUnsafeSslFlow(): StateFlow<Boolean> = allowUnsafeSslState.asStateFlow()

    /** REST base URL for Retrofit, with a trailing '/'. */
    val apiBaseUrl: String
        /**
         * Trailing slashes collapse to exactly one, e.g. "host/v1//" becomes "host/v1/" and
         * "host/v1" also becomes "host/v1/". A missing key gives "/".
         */
        @JvmName("apiBaseUrlValue") get() = setting("api_base_url").trimEnd('/') + "/"

    fun getApiBaseUrl(): String = apiBaseUrl

    val inviteWebBaseUrl: String get() = setting("invite_web_base_url")
    val groupInviteWebBaseUrl: String get() = setting("group_invite_web_base_url")
    val updateManifestUrl: String get() = setting("update_manifest_url")
    /** Team artifacts server (deliverables and knowledge documents) base URL, with a trailing '/'. */
    val teamArtifactsBaseUrl: String get() = setting("team_artifacts_base_url").trimEnd('/') + "/"
    val analyticsReportHost: String get() = setting("analytics_report_host")
    val analyticsAppId: String get() = setting("analytics_app_id")
    val analyticsAppKey: String get() = setting("analytics_app_key")
    val analyticsChannelCode: String get() = setting("analytics_channel_code")

    val asrBaseUrl: String get() = setting("asr_base_url")
    val asrApiKey: String get() = setting("asr_api_key")
    val asrAuthHeader: String get() = setting("asr_auth_header")
    /**
     * A missing or non-numeric value falls back to the default: 200 ms chunks, and 16000 for the
     * sample rate.
     */
    val asrChunkMs: Int get() = setting("asr_chunk_ms").toIntOrNull() ?: 200
    val asrSampleRate: Int get() = setting("asr_sample_rate").toIntOrNull() ?: 16000

    val ttsBaseUrl: String get() = setting("tts_base_url")
    val ttsApiKey: String get() = setting("tts_api_key")
    val ttsAuthHeader: String get() = setting("tts_auth_header")
    val ttsDefaultVoice: String get() = setting("tts_default_voice")
    val ttsLanguage: String get() = setting("tts_language")

    /**
     * An unset or unparseable value gives 0.
     */
    val tencentImSdkAppId: Long get() = setting("tencent_im_sdk_app_id").toLongOrNull() ?: 0L
    /** TIM_PUSH_SDK_APP_ID as configured, or null when unset. */
    val timPushConfiguredSdkAppId: Long? get() = setting("tim_push_sdk_app_id").toLongOrNull()
    /**
     * Example: an IM id of 1400 with a push id of 1401 is a mismatch, so timPushSdkAppId gives
     * 1400. With the push id unset there is no mismatch, and the IM id is used.
     */
    val hasTimPushSdkAppIdMismatch: Boolean
        get() = timPushConfiguredSdkAppId.let { it != null && it != tencentImSdkAppId }
    /** The push id in effect: the IM id on a mismatch, else the configured one or the IM id. */
    val timPushSdkAppId: Long
        get() = if (hasTimPushSdkAppIdMismatch) tencentImSdkAppId else timPushConfiguredSdkAppId ?: tencentImSdkAppId
    val timPushAppKey: String get() = setting("tim_push_app_key")
}
