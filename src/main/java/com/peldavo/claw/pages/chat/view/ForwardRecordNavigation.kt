/*
 * Serves as the click handler for a forwarded-record card. It first publishes the card, paired
 * with this message's timestamp, to ForwardRecordDetailRouteStore, then navigates to the
 * forward-record route.
 */
package com.peldavo.claw.pages.chat.view

import com.peldavo.claw.common.router.RouterManager
import com.peldavo.claw.pages.chat.model.Message

internal class ForwardRecordNavigation(
    private val displayMessage: Message
) : (ForwardRecordCard) -> Unit {
    override fun invoke(card: ForwardRecordCard) {
        ForwardRecordDetailRouteStore.publish(
            ForwardRecordDetailRouteState(
                card,
                displayMessage.timestamp
            )
        )
        RouterManager.navigate("pages/chat/forward-record")
    }
}
