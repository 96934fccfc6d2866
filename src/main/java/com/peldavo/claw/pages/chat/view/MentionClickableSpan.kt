/*
 * Mention span: a tap hands the stored raw mention text to the callback, and the text is drawn in
 * the given color with underlining turned off.
 */
package com.peldavo.claw.pages.chat.view

import android.text.TextPaint
import android.text.style.ClickableSpan
import android.view.View

internal class MentionClickableSpan(
    private val mentionRaw: String,
    private val mentionColor: Int,
    private val onMentionClick: (String) -> Unit
) : ClickableSpan() {
    override fun onClick(widget: View) {
        onMentionClick(mentionRaw)
    }

    override fun updateDrawState(ds: TextPaint) {
        ds.isUnderlineText = false
        ds.color = mentionColor
    }
}
