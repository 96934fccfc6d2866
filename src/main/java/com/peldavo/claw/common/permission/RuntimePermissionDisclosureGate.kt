/*
 * Reports whether one key's disclosure still needs showing, reading the stored acceptance on every
 * call.
 */
package com.peldavo.claw.common.permission

import com.peldavo.claw.common.storage.PreferenceManager

class RuntimePermissionDisclosureGate(private val disclosureKey: String) {
    fun shouldShow(): Boolean {
        return !PreferenceManager.hasAcceptedRuntimePermissionDisclosure(disclosureKey)
    }
}
