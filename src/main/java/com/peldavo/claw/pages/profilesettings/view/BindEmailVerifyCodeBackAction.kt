/*
 * Singleton back handler for the verify-code page that pops the current route.
 */
package com.peldavo.claw.pages.profilesettings.view

import com.peldavo.claw.common.router.RouterManager

/** 绑定邮箱验证码页返回。 */
internal object BindEmailVerifyCodeBackAction : () -> Unit {
    override fun invoke() {
        RouterManager.back()
    }
}
