/*
 * Turns a fixed set of third-party SDK components declared in this app's manifest on or off at
 * runtime through PackageManager, then lets the enabled content providers start. setEnabled
 * applies one state to every listed class. triggerEnabledProviders resolves each provider's
 * authority so that Android creates the providers that are enabled. Calling setEnabled(context,
 * true) first matters, because a disabled provider does not resolve and so is not created.
 */
package com.peldavo.claw.common.app

import android.content.ComponentName
import android.content.Context
import android.content.pm.PackageManager
import android.net.Uri
import com.peldavo.claw.common.log.Logger

/**
 * Enables or disables the third-party SDK components (push services, receivers and
 * init providers) declared in the manifest.
 */
object PrivacyAwareThirdPartyComponents {

    /**
     * Log tag passed to Logger for every failure reported here.
     */
    private const val TAG = "PrivacyAwareComponents"

    /**
     * Content providers together with their authority suffix, used to trigger them
     * after they have been enabled.
     */
    private val providerComponents = listOf(
        ProviderComponent("com.tencent.qcloud.tim.push.TIMPushEntry", "TIMPush.Init"),
        ProviderComponent("com.tencent.qcloud.tuicore.ServiceInitializer", "TUICore.Init"),
        ProviderComponent("com.google.mlkit.common.internal.MlKitInitProvider", "mlkitinitprovider"),
        ProviderComponent("com.tencent.timpush.oppo.TIMPushOPPOService", "oppoPush.Init"),
        ProviderComponent("com.tencent.timpush.huawei.TIMPushHuaWeiService", "huaweiPush.Init"),
        ProviderComponent("com.tencent.timpush.honor.TIMPushHonorService", "honorPush.Init"),
        ProviderComponent("com.tencent.timpush.xiaomi.TIMPushXiaoMiService", "xiaomiPush.Init"),
        ProviderComponent("com.tencent.timpush.vivo.TIMPushVIVOService", "vivoPush.Init"),
        ProviderComponent("com.tencent.timpush.meizu.TIMPushMeiZuService", "meizuPush.Init"),
        ProviderComponent("com.huawei.hms.support.api.push.PushProvider", "huawei.push.provider"),
        ProviderComponent("com.huawei.hms.aaid.InitProvider", "aaidinitprovider"),
        ProviderComponent("com.huawei.agconnect.core.provider.AGConnectInitializeProvider", "AGCInitializeProvider")
    )

    /**
     * Provider class names come first, so setEnabled also toggles each provider; the services,
     * receivers and activities that follow are only switched on or off, never triggered.
     */
    private val componentClassNames = providerComponents.map { it.className } + listOf(
        // tencent push
        "com.tencent.qcloud.tim.push.notification.NotificationResourceDownloader",
        "com.tencent.qcloud.tim.push.permission.PermissionRequestActivity",
        "com.tencent.qcloud.tuicore.permission.PermissionActivity",
        "com.tencent.qcloud.tuicore.util.PermissionRequester\$PermissionActivity",
        "com.tencent.timpush.oppo.TIMPushMessageServiceBelowQ",
        "com.tencent.timpush.oppo.TIMPushMessageServiceQAndAbove",
        "com.tencent.timpush.huawei.TIMPushHmsMessageService",
        "com.tencent.timpush.honor.TIMPushHonorMessageService",
        "com.tencent.timpush.xiaomi.TIMPushXiaoMiMsgReceiver",
        "com.tencent.timpush.vivo.TIMPushVIVOMessageReceiverImpl",
        "com.tencent.timpush.meizu.TIMPushMeiZuReceiver",
        // huawei push
        "com.huawei.hms.support.api.push.service.HmsMsgService",
        "com.huawei.hms.support.api.push.PushMsgReceiver",
        "com.huawei.hms.support.api.push.PushReceiver",
        // xiaomi push
        "com.xiaomi.push.service.XMPushService",
        "com.xiaomi.push.service.XMJobService",
        "com.xiaomi.mipush.sdk.PushMessageHandler",
        "com.xiaomi.mipush.sdk.MessageHandleService",
        "com.xiaomi.push.service.receivers.PingReceiver",
        "com.xiaomi.mipush.sdk.NotificationClickedActivity",
        // vivo push
        "com.vivo.push.sdk.service.CommandClientService",
        // meizu push
        "com.meizu.cloud.pushsdk.NotificationService",
        "com.meizu.cloud.pushsdk.MzPushSystemReceiver"
    )

    /**
     * Each component is changed in its own try, so a class this package does not declare, which
     * makes PackageManager throw, is logged and the loop goes on to the rest.
     */
    fun setEnabled(context: Context, enabled: Boolean) {
        val appContext = context.applicationContext
        val packageManager = appContext.packageManager
        // Explicit ENABLED or DISABLED, never DEFAULT, so the manifest's own enabled flag is
        // overridden in both directions.
        val targetState = if (enabled) {
            PackageManager.COMPONENT_ENABLED_STATE_ENABLED
        } else {
            PackageManager.COMPONENT_ENABLED_STATE_DISABLED
        }
        componentClassNames.forEach { className ->
            try {
                // The setting is stored by PackageManager and outlives the process; DONT_KILL_APP
                // keeps the running app alive while the change is applied.
                packageManager.setComponentEnabledSetting(
                    ComponentName(appContext.packageName, className),
                    targetState,
                    PackageManager.DONT_KILL_APP
                )
            } catch (t: Throwable) {
                Logger.e(TAG, "set component enabled=$enabled failed: $className", t)
            }
        }
    }

    /**
     * Acquires and immediately releases a client for each known provider so that the
     * enabled providers get created.
     */
    fun triggerEnabledProviders(context: Context) {
        val appContext = context.applicationContext
        providerComponents.forEach { component ->
            try {
                val uri = Uri.parse("content://${appContext.packageName}.${component.authoritySuffix}")
                // Acquiring a client makes the system create the provider if it is not running
                // yet; a disabled or unknown authority yields null, which the safe call skips.
                val client = appContext.contentResolver.acquireContentProviderClient(uri)
                client?.close()
            } catch (t: Throwable) {
                Logger.e(TAG, "trigger provider failed: ${component.className}", t)
            }
        }
    }

    /**
     * Pairs a provider class with the authority suffix that triggerEnabledProviders needs to reach
     * it.
     */
    private data class ProviderComponent(val className: String, val authoritySuffix: String)
}
