/*
 * Goes back one step through the app router when invoked.
 */
package com.peldavo.claw.pages.recharge.view

import com.peldavo.claw.common.router.RouterManager

internal object RechargeBackAction : () -> Unit {
  override fun invoke() {
    RouterManager.back()
  }
}
