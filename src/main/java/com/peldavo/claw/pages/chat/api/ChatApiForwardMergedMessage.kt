/*
 * Forwards a MergeForwardBundle to a conversation and returns the resulting Message. When
 * ApiProvider.apiService is a RealApiService, the bundle goes to its sendMergeForwardMessage;
 * otherwise it is encoded and sent through ApiProvider.messageSender.
 */
package com.peldavo.claw.pages.chat.api

import com.peldavo.claw.common.network.api.ApiProvider
import com.peldavo.claw.common.network.api.real.RealApiService
import com.peldavo.claw.pages.chat.model.MergeForwardBundle
import com.peldavo.claw.pages.chat.model.Message
import com.peldavo.claw.pages.chat.model.encodeForwardRecordContentFromMergeForwardBundle
import com.peldavo.claw.pages.conversationlist.model.ConversationType

internal suspend fun chatApiForwardMergedMessage(
    conversationId: String,
    userId: String,
    bundle: MergeForwardBundle,
    conversationType: ConversationType
): Message {
    // The as? cast yields null for any service that is not a RealApiService, so the fallback runs
    // instead of a ClassCastException.
    val service = ApiProvider.apiService as? RealApiService
    if (service != null) {
        return service.sendMergeForwardMessage(
            conversationId,
            userId,
            bundle,
            conversationType
        )
    }
    // Without the real service, send the bundle as an encoded forward record
    return ApiProvider.messageSender.send(
        conversationId,
        userId,
        encodeForwardRecordContentFromMergeForwardBundle(bundle),
        conversationType = conversationType
    )
}
