package com.peldavo.claw.common.network.api.real

import com.peldavo.claw.R
import com.peldavo.claw.common.i18n.L10n
import com.peldavo.claw.common.network.api.ApiService
import com.peldavo.claw.common.network.api.MediaUploadResult
import com.peldavo.claw.pages.profile.model.InviteDetails
import com.peldavo.claw.pages.profile.model.InviteRecord
import com.peldavo.claw.pages.profile.model.UserProfile
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.asRequestBody
import java.net.URLConnection

class RealApiService : ApiService {

    private val localProfilePatchByUserId = mutableMapOf<String, LocalProfilePatch>()

    private companion object

    // 读取邀请明细和奖励台账。
    override suspend fun getInviteDetails(page: Int, pageSize: Int): InviteDetails {
        // Out-of-range paging is clamped rather than rejected: page 0 becomes 1, and pageSize 500
        // becomes 100.
        val safePage = page.coerceAtLeast(1)
        val safePageSize = pageSize.coerceIn(1, 100)
        val data = requireData(
            getBackend().getInviteDetails(
                InviteDetailsRequest(
                    page = safePage,
                    pageSize = safePageSize,
                ),
            ),
        )
        // Each record's ID joins phone, time, reward and status, so two rows equal in all four
        // share one ID.
        return InviteDetails(
            totalInvited = data.total.coerceAtLeast(0L).toInt(),
            totalRewardToken = data.totalRewardToken.coerceAtLeast(0L),
            page = data.page.takeIf { it > 0 } ?: safePage,
            pageSize = data.pageSize.takeIf { it > 0 } ?: safePageSize,
            records = data.items.map { item ->
                InviteRecord(
                    invitedUserId = "${item.phone}-${item.createdAt}-${item.rewardToken}-${item.rewardStatus}",
                    invitedPhone = item.phone.ifBlank { "-" },
                    invitedAt = item.createdAt,
                    rewardToken = item.rewardToken.coerceAtLeast(0L),
                    rewardStatus = item.rewardStatus,
                    noRewardReason = item.noRewardReason,
                )
            },
        )
    }

    // 提交昵称和头像口径变更，并补齐本地体验态。
    override suspend fun updateProfile(userId: String, nickname: String, avatar: String): UserProfile {
        val response = getBackend().updateProfile(
            UpdateProfileRequest(
                userId = userId,
                nickname = nickname.trim(),
                avatar = avatar.trim(),
            ),
        )
        ensureSuccess(response)
        // An empty success body costs a second round trip to read the profile back.
        val patchedRemote = response.data?.toUserProfile() ?: getProfile(userId)
        // Any local patch for this user is laid over the server's profile before it is returned.
        return applyProfilePatch(patchedRemote, localProfilePatchByUserId[userId])
    }

    // 上传多媒体文件并回传资源地址。
    override suspend fun uploadMedia(
        userId: String,
        fileUri: String,
        type: String,
        lobsterId: String?,
    ): MediaUploadResult {
        val file = resolveUploadFile(fileUri)
        // Checked before any request, so a missing file never reaches the server.
        if (!file.exists() || !file.isFile) {
            throw IllegalStateException(L10n.text(R.string.pages_profile_avatar_crop_failed))
        }
        // An unknown file extension leaves the part without a content type instead of failing.
        val mediaType = URLConnection.guessContentTypeFromName(file.name)?.toMediaTypeOrNull()
        val filePart = MultipartBody.Part.createFormData(
            name = "file",
            filename = file.name,
            body = file.asRequestBody(mediaType),
        )
        val data = requireData(
            getBackend().uploadMedia(
                file = filePart,
                type = type.trim().ifBlank { "avatar" }.toPlainRequestBody(),
                userId = userId.trim().takeIf { it.isNotBlank() }?.toPlainRequestBody(),
                lobsterId = lobsterId?.trim()?.takeIf { it.isNotBlank() }?.toPlainRequestBody(),
            ),
        )
        return MediaUploadResult(
            url = data.url.trim().ifBlank {
                throw IllegalStateException(L10n.text(R.string.error_response_empty))
            },
            path = data.path,
            size = data.size,
            contentType = data.contentType,
        )
    }
}
