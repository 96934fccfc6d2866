/*
 * Records which side sent a message: USER or CLAW.
 */
package com.peldavo.claw.pages.chat.model

enum class MessageSenderType {
    USER,
    CLAW,
}
