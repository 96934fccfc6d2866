/*
 * Models a spreadsheet preview as one of three states: loading, a list of sheet previews, or an
 * error message.
 */
package com.peldavo.claw.pages.chat.view

sealed interface SpreadsheetPreviewState {
    data object Loading : SpreadsheetPreviewState

    data class Ready(
        val sheets: List<SpreadsheetSheetPreview>,
    ) : SpreadsheetPreviewState

    data class Error(
        val message: String,
    ) : SpreadsheetPreviewState
}
