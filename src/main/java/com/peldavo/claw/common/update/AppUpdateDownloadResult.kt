/*
 * Pairs a downloaded APK file with the MD5 string computed for it.
 */
package com.peldavo.claw.common.update

import java.io.File

data class AppUpdateDownloadResult(
    val apkFile: File,
    val computedMd5: String,
)
