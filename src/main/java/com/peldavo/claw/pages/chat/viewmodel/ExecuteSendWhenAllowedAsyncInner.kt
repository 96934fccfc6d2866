/*
 * Runs the given suspending action once, in the caller's coroutine.
 */
package com.peldavo.claw.pages.chat.viewmodel

internal suspend fun ChatViewModel.executeSendWhenAllowedAsyncInner(action: suspend () -> Unit) {
    action()
}
