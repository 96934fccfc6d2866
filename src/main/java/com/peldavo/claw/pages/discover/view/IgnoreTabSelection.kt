/*
 * A tab selection callback that accepts any tab and does nothing.
 */
package com.peldavo.claw.pages.discover.view

import com.peldavo.claw.common.ui.UniClawTab

private object IgnoreTabSelection : (UniClawTab) -> Unit {
    override fun invoke(tab: UniClawTab) = Unit
}
