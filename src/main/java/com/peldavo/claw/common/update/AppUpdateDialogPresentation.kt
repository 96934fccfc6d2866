/*
 * Two ways to show the update dialog: a modal, or a card at the bottom of home.
 */
package com.peldavo.claw.common.update

enum class AppUpdateDialogPresentation {
    Modal,
    HomeBottomCard,
}
