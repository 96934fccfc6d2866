/*
 * Calls a plain, non-suspending action from inside a suspend context.
 */
package com.peldavo.claw.pages.chat.viewmodel

internal suspend fun ChatViewModel.executeSendWhenAllowedStep(action: () -> Unit) {
    action()
}
