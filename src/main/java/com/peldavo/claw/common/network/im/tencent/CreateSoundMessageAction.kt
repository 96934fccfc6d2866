/*
 * Wraps creation of a Tencent sound message from a file path and a duration in seconds as a
 * callable factory.
 */
package com.peldavo.claw.common.network.im.tencent

import com.tencent.imsdk.v2.V2TIMManager
import com.tencent.imsdk.v2.V2TIMMessage

internal class CreateSoundMessageAction(
    private val filePath: String,
    private val durationSec: Int,
) : () -> V2TIMMessage {
    override fun invoke(): V2TIMMessage {
        return V2TIMManager.getMessageManager().createSoundMessage(filePath, durationSec)
    }
}
