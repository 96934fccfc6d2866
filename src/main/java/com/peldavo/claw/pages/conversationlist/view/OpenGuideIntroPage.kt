/*
 * Stateless action that opens the guide intro page route.
 */
package com.peldavo.claw.pages.conversationlist.view

import com.peldavo.claw.common.router.RouterManager

internal object OpenGuideIntroPage : () -> Unit {
    override fun invoke() {
        RouterManager.navigate("pages/guide/intro")
    }
}
