/*
 * Keys for the two layout targets this page reports to ImeAwareScrollController.
 */
package com.peldavo.claw.pages.adoptclaw.view

internal enum class AdoptClawFocusedField {
        NAME,
        CREATE_BUTTON,
    }
