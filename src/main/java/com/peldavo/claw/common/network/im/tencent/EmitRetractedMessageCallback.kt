/*
 * Handles the findMessages lookup made after a revoke notification. The first message found is
 * cached, then mapped to a retracted form and emitted to TencentIMClient.receiver. If the result
 * is null or empty, or the mapping returns null, nothing is emitted. An error is only logged.
 */
package com.peldavo.claw.common.network.im.tencent

import com.peldavo.claw.common.log.Logger
import com.tencent.imsdk.v2.V2TIMMessage
import com.tencent.imsdk.v2.V2TIMValueCallback

internal class EmitRetractedMessageCallback(
    private val normalizedId: String,
) : V2TIMValueCallback<List<V2TIMMessage>> {
    override fun onSuccess(t: List<V2TIMMessage>?) {
        val message = t.orEmpty().firstOrNull() ?: return
        TencentIMClient.cacheMessage(message)
        TencentIMClient.mapToRetractedMessage(message)?.let(TencentIMClient.receiver::emit)
    }

    override fun onError(code: Int, desc: String?) {
        Logger.e(
            "TencentIMClient",
            "onRecvMessageRevoked findMessages failed: messageId=$normalizedId, code=$code, desc=${desc.orEmpty()}",
        )
    }
}
