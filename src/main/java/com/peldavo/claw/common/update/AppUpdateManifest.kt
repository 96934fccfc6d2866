/*
 * Carries one update's version, notes, file checksum, download link and force flag.
 */
package com.peldavo.claw.common.update

data class AppUpdateManifest(
    val currentVersion: String,
    val upgradeContent: String,
    val fileMd5: String,
    val fileUrl: String,
    val forceUpdate: Boolean
)
