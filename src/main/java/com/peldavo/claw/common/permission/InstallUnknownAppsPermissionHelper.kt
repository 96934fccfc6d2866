/*
 * Checks whether this app may install packages and, if not, opens the system screen where the user
 * can allow installs from this app.
 */
package com.peldavo.claw.common.permission

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.Settings

object InstallUnknownAppsPermissionHelper {
    fun isRequiredAndNotGranted(context: Context): Boolean {
        // Android 8.0 起可判断是否有“安装未知来源应用”权限。
        return !context.packageManager.canRequestPackageInstalls()
    }

    fun openSettings(context: Context): Boolean {
        // If installs are already allowed, this counts as success and no screen opens.
        if (!isRequiredAndNotGranted(context)) return true
        val intent = Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:${context.packageName}"))
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        // True only means the settings screen was launched without throwing, not that the user
        // granted the permission.
        return runCatching { context.startActivity(intent) }.isSuccess
    }
}
