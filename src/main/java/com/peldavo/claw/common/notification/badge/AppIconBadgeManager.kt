package com.peldavo.claw.common.notification.badge

import android.app.Application
import com.peldavo.claw.common.log.Logger
import com.peldavo.claw.common.network.im.push.IMBackgroundMessageNotifier

/**
 * 桌面图标角标：隐私同意后启用，登出等场景清零；撤回同意时关闭第三方（厂商桌面）角标。
 */
object AppIconBadgeManager {
    private const val TAG = "AppIconBadgeManager"

    @Volatile
    private var thirdPartyBadgeEnabled = false

    fun init(app: Application) {
        thirdPartyBadgeEnabled = true
        Logger.d(TAG, "init ${app.packageName}")
    }

    /**
     * Sets the badge to 0: the launcher counts the app's notifications, so while the badge is enabled the message
     * notifications the app posted are removed. The reason is only logged.
     */
    fun clear(reason: String) {
        Logger.d(TAG, "clear badge ($reason), third-party badge enabled=$thirdPartyBadgeEnabled")
        if (thirdPartyBadgeEnabled) IMBackgroundMessageNotifier.cancelActiveMessageNotifications()
    }

    fun disableThirdPartyBadge() {
        thirdPartyBadgeEnabled = false
    }
}
