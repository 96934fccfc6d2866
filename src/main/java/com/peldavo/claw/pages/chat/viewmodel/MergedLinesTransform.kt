/*
 * Builds one "sender: summary" line per forwarded record item, so sender "X" with summary "hello"
 * gives "X: hello".
 */
package com.peldavo.claw.pages.chat.viewmodel

import com.peldavo.claw.pages.chat.model.ForwardRecordPayloadItem

object MergedLinesTransform : (ForwardRecordPayloadItem) -> CharSequence {
    override fun invoke(input: ForwardRecordPayloadItem): CharSequence {
        return "${input.senderName}: ${input.summary}"
    }
}
