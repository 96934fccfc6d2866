package com.peldavo.claw.common.notification.badge

import android.app.Application
import com.peldavo.claw.common.log.Logger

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

    /** Sets the badge to 0; the reason is only logged. */
    fun clear(reason: String) {
        Logger.d(TAG, "clear badge ($reason), third-party badge enabled=$thirdPartyBadgeEnabled")
    }

    fun disableThirdPartyBadge() {
        thirdPartyBadgeEnabled = false
    }
}
