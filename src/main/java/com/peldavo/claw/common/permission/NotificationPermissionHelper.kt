/*
 * Asks for the notification permission only when the device requires it and it has not been
 * granted. Callers check with isRequiredAndNotGranted, and requestIfNeeded uses the same check
 * before asking.
 */
package com.peldavo.claw.common.permission

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build

import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

object NotificationPermissionHelper {
    private const val REQUEST_CODE_NOTIFICATIONS = 9001

    fun isRequiredAndNotGranted(context: Context): Boolean {
        // Below Android 13, notifications need no runtime grant, so this reports false.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return false
        return ContextCompat.checkSelfPermission(
            context,
            Manifest.permission.POST_NOTIFICATIONS,
        ) != PackageManager.PERMISSION_GRANTED
    }

    fun requestIfNeeded(activity: Activity) {
        if (!isRequiredAndNotGranted(activity)) return
        // The user's answer goes to the activity's permission-result callback under
        // REQUEST_CODE_NOTIFICATIONS, and this helper does not handle it.
        ActivityCompat.requestPermissions(
            activity,
            arrayOf(Manifest.permission.POST_NOTIFICATIONS),
            REQUEST_CODE_NOTIFICATIONS,
        )
    }
}
