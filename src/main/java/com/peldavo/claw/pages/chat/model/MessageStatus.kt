/*
 * Delivery state of a message: sending, sent or failed.
 */
package com.peldavo.claw.pages.chat.model

enum class MessageStatus {
    SENDING,
    SENT,
    FAILED,
}
