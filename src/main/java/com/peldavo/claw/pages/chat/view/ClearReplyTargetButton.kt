/*
 * A text button that clears the reply-list target by setting the shared state to null.
 */
package com.peldavo.claw.pages.chat.view

import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

internal class ClearReplyTargetButton(
    private val replyListTargetMessageId: MutableState<String?>,
) : @Composable () -> Unit {

    @Composable
    override fun invoke() {
        // remember keeps a single onClick lambda across recompositions, bound to the state holder
        // from the first composition.
        TextButton(
            onClick = remember { { replyListTargetMessageId.value = null } },
            content = `ComposableSingletons$ChatScreenKt`.`lambda-8`,
        )
    }

}
