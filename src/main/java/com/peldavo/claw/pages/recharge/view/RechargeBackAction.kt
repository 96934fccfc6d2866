package com.peldavo.claw.pages.recharge.view

import com.peldavo.claw.common.router.RouterManager

/**
 * Holds no state, so one shared instance serves every caller.
 */
private object RechargeBackAction : () -> Unit {
  override fun invoke() {
    RouterManager.back()
  }
}
