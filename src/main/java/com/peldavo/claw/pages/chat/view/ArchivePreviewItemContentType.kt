/*
 * A content-type callback for archive rows that returns null for every index.
 */
package com.peldavo.claw.pages.chat.view

internal class ArchivePreviewItemContentType(
    private val items: List<String>,
) : (Int) -> String? {
    override fun invoke(index: Int): String? {
        items[index]
        return null
    }
}
