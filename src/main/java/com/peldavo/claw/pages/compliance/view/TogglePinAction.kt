/*
 * Adapts togglePin into a callback that takes the requested pin setting. It holds the coroutine
 * scope, the API, the context, the conversation id, the raw id and the parsed type. It also holds
 * the states for the pin-updating flag, the group's IM id and the pinned value, and forwards all
 * of them on each call.
 */
package com.peldavo.claw.pages.compliance.view

import android.content.Context
import androidx.compose.runtime.MutableState
import com.peldavo.claw.pages.chat.api.ChatApi
import com.peldavo.claw.pages.conversationlist.model.ConversationType
import kotlinx.coroutines.CoroutineScope

internal class TogglePinAction(
    private val scope: CoroutineScope,
    private val pinUpdatingState: MutableState<Boolean>,
    private val conversationId: String,
    private val rawConversationId: String,
    private val parsedType: ConversationType,
    private val api: ChatApi,
    private val groupImGroupIdState: MutableState<String>,
    private val context: Context,
    private val isPinnedState: MutableState<Boolean>
) : (Boolean) -> Unit {
    override fun invoke(enabled: Boolean) {
        // The incoming boolean becomes target, which is the pin state being asked for and not a
        // flip of the current isPinnedState value.
        togglePin(
            scope = scope,
            pinUpdatingState = pinUpdatingState,
            conversationId = conversationId,
            rawConversationId = rawConversationId,
            parsedType = parsedType,
            api = api,
            groupImGroupIdState = groupImGroupIdState,
            context = context,
            isPinnedState = isPinnedState,
            target = enabled
        )
    }
}
