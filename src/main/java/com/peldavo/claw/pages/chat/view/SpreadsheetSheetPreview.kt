/*
 * Holds one sheet's name and its cell text as rows of strings, with separate truncation flags for
 * rows and columns.
 */
package com.peldavo.claw.pages.chat.view

data class SpreadsheetSheetPreview(
    val name: String,
    val rows: List<List<String>>,
    val truncatedRows: Boolean,
    val truncatedColumns: Boolean,
)
