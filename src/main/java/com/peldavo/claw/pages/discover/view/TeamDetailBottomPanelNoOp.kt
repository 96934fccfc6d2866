/*
 * A no-argument action that does nothing, visible only within this file.
 */
package com.peldavo.claw.pages.discover.view

private object TeamDetailBottomPanelNoOp: () -> Unit {
    override fun invoke() {}
}
