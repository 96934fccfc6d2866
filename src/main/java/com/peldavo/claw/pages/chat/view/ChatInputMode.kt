/*
 * Lists the two ways the chat accepts input: text and voice.
 */
package com.peldavo.claw.pages.chat.view

internal enum class ChatInputMode {
    TEXT,
    VOICE,
}
