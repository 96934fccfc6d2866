/*
 * Message kinds; Message.summaryText maps each one to a summary string.
 */
package com.peldavo.claw.pages.chat.model

enum class MessageType {
    TEXT,
    IMAGE,
    VIDEO,
    FILE,
    VOICE,
    SYSTEM,
}
