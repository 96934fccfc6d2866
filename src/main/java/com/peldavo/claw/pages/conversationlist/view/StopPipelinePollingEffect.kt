/*
 * Serves as the cleanup result of a DisposableEffect. When the effect is disposed, it tells the
 * view model to stop pipeline polling, so polling ends when the effect leaves composition.
 */
package com.peldavo.claw.pages.conversationlist.view

import androidx.compose.runtime.DisposableEffectResult
import com.peldavo.claw.pages.conversationlist.viewmodel.ConversationListViewModel

internal class StopPipelinePollingEffect(private val viewModel: ConversationListViewModel) : DisposableEffectResult {
    override fun dispose() {
        viewModel.stopPipelinePolling()
    }
}
