/*
 * Adapts the Tencent voice-to-text callback to a suspended coroutine that never fails: it yields
 * the transcript, or null on error.
 */
package com.peldavo.claw.common.network.im.tencent

import com.peldavo.claw.common.log.Logger
import com.tencent.imsdk.v2.V2TIMValueCallback
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume

internal class TranscribeVoiceCallback(
    private val cont: Continuation<String?>,
    private val messageId: String,
) : V2TIMValueCallback<String?> {
    override fun onSuccess(text: String?) {
        // Null or whitespace-only text becomes null; for example, "  hi " gives "hi" and "  "
        // gives null.
        val out = text?.trim().orEmpty().ifBlank { null }
        cont.resume(out)
    }

    override fun onError(code: Int, desc: String?) {
        Logger.e("TencentIMClient", "convertVoiceToText failed: messageId=$messageId, code=$code, desc=${desc.orEmpty()}")
        cont.resume(null)
    }
}
