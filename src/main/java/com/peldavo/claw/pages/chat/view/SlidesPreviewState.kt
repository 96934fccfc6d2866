/*
 * Models a slide preview as one of four states: loading, slides with a truncation flag, HTML with
 * an optional base URL and a cache key, or an error message.
 */
package com.peldavo.claw.pages.chat.view

sealed interface SlidesPreviewState {
    data object Loading : SlidesPreviewState

    data class Ready(
        val slides: List<SlidePreview>,
        val truncated: Boolean,
    ) : SlidesPreviewState

    data class HtmlPreview(
        val html: String,
        val baseUrl: String?,
        val cacheKey: String,
    ) : SlidesPreviewState

    data class Error(
        val message: String,
    ) : SlidesPreviewState
}
