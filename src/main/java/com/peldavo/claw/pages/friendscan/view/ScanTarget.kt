/*
 * Closed set of scan outcomes: an invalid marker, or a target that carries a login QR token or a
 * friend keyword.
 */
package com.peldavo.claw.pages.friendscan.view

internal sealed interface ScanTarget {
    object Invalid : ScanTarget
    data class ScanLogin(val qrToken: String) : ScanTarget
    data class AddFriend(val keyword: String) : ScanTarget
}
