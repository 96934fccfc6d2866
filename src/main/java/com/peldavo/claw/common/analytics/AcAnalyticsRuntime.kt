package com.peldavo.claw.common.analytics

import android.app.Application
import com.gartalix.sdk.acanalyticssdk.analytics.AnalyticsUtility
import com.gartalix.sdk.acanalyticssdk.api.ACAnalyticsAgent
import com.gartalix.sdk.acanalyticssdk.api.ACAnalyticsConfigVO
import com.gartalix.sdk.acanalyticssdk.ref.RefDigManager
import com.peldavo.claw.R
import com.peldavo.claw.common.app.AppConfig
import com.peldavo.claw.features.auth.AuthState

/**
 * 统计 SDK 的应用侧启动：隐私同意后由 AppInitializer 调用一次。
 * 配置取自 AppConfig 的设置（appId、appkey、渠道、上报地址），版本取自安装包信息。
 */
object AcAnalyticsRuntime {
    fun install(app: Application) {
        syncUserId()
        val config = ACAnalyticsConfigVO()
            .setAppId(AppConfig.analyticsAppId)
            .setAppkey(AppConfig.analyticsAppKey)
            .setAppVersion(runCatching { app.packageManager.getPackageInfo(app.packageName, 0).versionName }.getOrNull().orEmpty())
            .setChannelCode(AppConfig.analyticsChannelCode)
            .setAppName(app.getString(R.string.common_app_name))
        config.reportHost = AppConfig.analyticsReportHost
        // The agent creates its managers once it is set up: page tracking and the ref path.
        ACAnalyticsAgent.registerManagerFactory { application, _ -> RefDigManager.getInstance().install(application) }
        ACAnalyticsAgent.init(config, app)
        ACAnalyticsAgent.registerActivityActionListener(app)
    }

    /** Events carry the signed-in user's id: set at install and again by AuthState each time it saves a session. */
    fun syncUserId() = AnalyticsUtility.setCurrentUserId(AuthState.userId())
}
