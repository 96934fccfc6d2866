/*
 * Holds an update check outcome: a flag, the current version string and a nullable manifest.
 */
package com.peldavo.claw.common.update

data class AppUpdateCheckResult(
    val hasUpdate: Boolean,
    val currentVersion: String,
    val latestManifest: AppUpdateManifest?,
)
