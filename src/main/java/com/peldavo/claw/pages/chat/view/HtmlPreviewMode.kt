/*
 * Names the two HTML preview modes, PAGE and CODE, with no data attached.
 */
package com.peldavo.claw.pages.chat.view

internal enum class HtmlPreviewMode {
    PAGE,
    CODE
}
