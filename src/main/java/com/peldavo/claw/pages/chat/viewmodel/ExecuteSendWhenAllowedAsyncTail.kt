/*
 * Invokes the suspending action directly and returns once it completes.
 */
package com.peldavo.claw.pages.chat.viewmodel

internal suspend fun ChatViewModel.executeSendWhenAllowedAsyncTail(action: suspend () -> Unit) {
    action()
}
