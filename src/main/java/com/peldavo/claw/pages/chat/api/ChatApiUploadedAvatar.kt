/*
 * Uploads the normalized value for a user through ApiProvider.apiService.uploadMedia, always with
 * the fixed label "avatar".
 */
package com.peldavo.claw.pages.chat.api

import com.peldavo.claw.common.network.api.ApiProvider
import com.peldavo.claw.common.network.api.MediaUploadResult

internal suspend fun chatApiUploadedAvatar(userId: String, normalized: String): MediaUploadResult =
    ApiProvider.apiService.uploadMedia(userId, normalized, "avatar")
