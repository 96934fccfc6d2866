/*
 * Kinds of file preview: regular file, URL, archive, or APK.
 */
package com.peldavo.claw.pages.chat.view

enum class FilePreviewCategory {
    REGULAR,
    URL,
    ARCHIVE,
    APK
}
