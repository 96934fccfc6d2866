/*
 * Clears a login session that a backup restored onto a new install, using a marker file in the
 * no-backup directory. On the first run after an install or data clear the marker is missing. If a
 * session then exists and the package's first-install and last-update times fall within five
 * minutes of each other, all stored data is wiped; otherwise the session is kept as an app update.
 * The marker is then written, so later launches return at once.
 */
package com.peldavo.claw.features.auth

import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import com.peldavo.claw.common.log.Logger

object InstallStateGuard {

    private const val TAG = "InstallStateGuard"
    private const val INSTALL_MARKER_FILE = "install_state_marker"
    // 首次安装时间与最近更新时间相差在此范围内时视为全新安装
    private const val FRESH_INSTALL_TIME_TOLERANCE_MS = 5 * 60 * 1000L

    fun clearRestoredSessionIfNeeded(context: Context) {
        // This directory is left out of Android backups, so a restored app has preferences but no
        // marker.
        val noBackupDir = context.noBackupFilesDir
        val markerFile = noBackupDir.resolve(INSTALL_MARKER_FILE)
        if (markerFile.exists()) {
            return
        }
        val hasSession = AuthState.hasSession()
        if (hasSession && isLikelyFreshInstall(context)) {
            Logger.d(TAG, "restored preferences without install marker, clearing session")
            AuthState.clearAll()
        } else if (hasSession) {
            Logger.d(TAG, "install marker missing on app update, keeping session")
        }

        // A failed write is only logged, and the check runs again on the next launch.
        runCatching {
            markerFile.parentFile?.mkdirs()
            markerFile.writeText(System.currentTimeMillis().toString())
        }.onFailure {
            Logger.e(TAG, "failed to write install marker", it)
        }
    }

    private fun isLikelyFreshInstall(context: Context): Boolean {
        val packageInfo = runCatching {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                context.packageManager.getPackageInfo(
                    context.packageName,
                    PackageManager.PackageInfoFlags.of(0),
                )
            } else {
                @Suppress("DEPRECATION")
                context.packageManager.getPackageInfo(context.packageName, 0)
            }
        }.getOrNull() ?: return false

        // Installed at T and updated at T+2 minutes counts as fresh; updated at T+1 day counts as
        // an update.
        return kotlin.math.abs(packageInfo.lastUpdateTime - packageInfo.firstInstallTime) <=
            FRESH_INSTALL_TIME_TOLERANCE_MS
    }
}
