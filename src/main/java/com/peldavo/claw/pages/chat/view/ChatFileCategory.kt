/*
 * Private set of chat file kinds: regular, archive, APK and URL.
 */
package com.peldavo.claw.pages.chat.view

private enum class ChatFileCategory {
    REGULAR,
    ARCHIVE,
    APK,
    URL,
}
