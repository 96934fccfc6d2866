/*
 * Lists the kinds of in-app file preview. Only IMAGE, VIDEO and AUDIO set needsDarkBackground, and
 * every other entry defaults it to false.
 */
package com.peldavo.claw.pages.chat.view

internal enum class InAppFilePreviewType(val needsDarkBackground: Boolean = false) {
    IMAGE(needsDarkBackground = true),
    VIDEO(needsDarkBackground = true),
    AUDIO(needsDarkBackground = true),
    URL,
    HTML,
    PDF,
    MARKDOWN,
    TEXT,
    DOC,
    SHEET,
    SLIDES,
    ARCHIVE,
    APK,
    UNSUPPORTED
}
