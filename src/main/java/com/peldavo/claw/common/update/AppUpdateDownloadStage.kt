/*
 * Update download stages, declared in order from connecting through downloading to verifying.
 */
package com.peldavo.claw.common.update

enum class AppUpdateDownloadStage {
    CONNECTING,
    DOWNLOADING,
    VERIFYING,
}
