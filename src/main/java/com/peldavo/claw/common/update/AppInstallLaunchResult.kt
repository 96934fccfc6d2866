/*
 * Three outcomes of launching an app install: started, unknown-source permission needed, or
 * failed.
 */
package com.peldavo.claw.common.update

enum class AppInstallLaunchResult {
    STARTED,
    NEED_UNKNOWN_SOURCE_PERMISSION,
    FAILED,
}
