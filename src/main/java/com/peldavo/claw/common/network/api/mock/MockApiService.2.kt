package com.peldavo.claw.common.network.api.mock

import com.peldavo.claw.R
import com.peldavo.claw.common.i18n.L10n
import com.peldavo.claw.common.network.api.ApiService
import com.peldavo.claw.common.network.api.MediaUploadResult
import com.peldavo.claw.pages.login.model.User
import com.peldavo.claw.pages.profile.model.InviteDetails
import com.peldavo.claw.pages.profile.model.InviteRecord
import com.peldavo.claw.pages.profile.model.UserProfile
import com.peldavo.claw.pages.recharge.model.TokenBillingData
import com.peldavo.claw.pages.recharge.model.TokenDailyUsage
import com.peldavo.claw.pages.recharge.model.TokenModelUsage
import com.peldavo.claw.pages.recharge.model.TokenStats
import com.peldavo.claw.pages.recharge.model.TokenUsageLog
import java.time.LocalDate
import java.util.UUID
import kotlinx.coroutines.delay

// In-memory mock of the API service: profile reads and updates, invite details, media uploads
// and token billing, each answered after a short simulated delay.
object MockApiService : ApiService {
    private val users = mutableMapOf<String, User>()

    override suspend fun getProfile(userId: String): UserProfile {
        delay(120)
        // An unknown user fails with IllegalStateException carrying the localized message.
        val user = users[userId] ?: error(L10n.text(R.string.error_user_not_found))
        val base = UserProfile(
            userId = user.id,
            lobsterId = user.id,
            phone = user.phone,
            nickname = user.nickname,
            avatar = user.avatar
        )
        return applyProfilePatch(userId, base)
    }

    override suspend fun getInviteDetails(page: Int, pageSize: Int): InviteDetails {
        delay(120)
        // Page is at least 1 and page size is 1..100. The same two fixed records come back for
        // every page.
        val safePage = page.coerceAtLeast(1)
        val safePageSize = pageSize.coerceIn(1, 100)
        val records = listOf(
            InviteRecord(
                id = "invite_1",
                invitedPhone = "138****8000",
                invitedTime = "2026-05-14T18:00:00+08:00",
                rewardToken = 10_000L,
                rewardStatus = "issued",
                rewardMessage = ""
            ),
            InviteRecord(
                id = "invite_2",
                invitedPhone = "139****9000",
                invitedTime = "2026-05-13T18:00:00+08:00",
                rewardToken = 0L,
                rewardStatus = "unissued",
                rewardMessage = "尚未发放"
            )
        )
        return InviteDetails(
            inviteCount = records.size,
            totalRewardToken = records.sumOf { it.rewardToken },
            page = safePage,
            pageSize = safePageSize,
            records = records
        )
    }

    override suspend fun updateProfile(userId: String, nickname: String, avatar: String): UserProfile {
        delay(160)
        val current = users[userId] ?: error(L10n.text(R.string.error_user_not_found))
        // Blank or whitespace-only input keeps the stored value, so a nickname or avatar cannot be
        // cleared here.
        val nextNickname = nickname.trim().ifBlank { current.nickname }
        val nextAvatar = avatar.trim().ifBlank { current.avatar }
        val nextUser = current.copy(
            nickname = nextNickname,
            avatar = nextAvatar
        )
        // The user is stored before the profile is built, so later getProfile calls see the
        // change.
        users[userId] = nextUser
        val base = UserProfile(
            userId = nextUser.id,
            lobsterId = nextUser.id,
            phone = nextUser.phone,
            nickname = nextUser.nickname,
            avatar = nextUser.avatar
        )
        return applyProfilePatch(userId, base)
    }

    override suspend fun uploadMedia(
        userId: String,
        fileUri: String,
        type: String,
        lobsterId: String?
    ): MediaUploadResult {
        delay(120)
        val normalizedType = type.trim().ifBlank { "avatar" }
        // The owner segment is lobsterId if non-blank, else userId, else "anonymous".
        val normalizedOwner = lobsterId?.trim().orEmpty().ifBlank {
            userId.trim().ifBlank { "anonymous" }
        }
        // Extension from the path without query; falls back to "jpg" unless 1..8 characters long
        val ext = fileUri.trim().substringBefore('?').substringAfterLast('.', missingDelimiterValue = "")
            .lowercase()
            .let { if (it.length in 1..8) it else "jpg" }
        // The key has the form type/owner/32-hex-id.ext, for example "avatar/u1/…/.png" with a
        // fresh UUID each call.
        val objectKey = "$normalizedType/$normalizedOwner/${UUID.randomUUID().toString().replace("-", "")}.$ext"
        return MediaUploadResult(
            mediaUrl = "https://mock-upload.example/$objectKey",
            objectKey = objectKey,
            size = 0L,
            contentType = when (ext) {
                "png" -> "image/png"
                "jpg", "jpeg" -> "image/jpeg"
                "webp" -> "image/webp"
                "gif" -> "image/gif"
                else -> "application/octet-stream"
            }
        )
    }

    override suspend fun getTokenBilling(
        userId: String,
        startDate: String,
        endDate: String,
        includeLogs: Boolean,
        logsPage: Int,
        logsPerPage: Int
    ): TokenBillingData {
        delay(150)
        val allLogs = buildMockBillingLogs(userId, startDate, endDate)
        val safePage = logsPage.coerceAtLeast(1)
        val safePerPage = logsPerPage.coerceAtLeast(1)
        val pagedLogs = if (includeLogs) {
            // Pages are 1-based. Page 3 at 20 per page skips 40 logs and takes 20, and a page past
            // the end yields an empty list.
            allLogs.drop((safePage - 1) * safePerPage).take(safePerPage)
        } else {
            emptyList()
        }
        // Totals, daily and per-model figures come from every log in range, not the page, so they
        // don't change with paging or includeLogs.
        val usedTotal = allLogs.sumOf { it.totalTokens }
        val usedPrompt = allLogs.sumOf { it.promptTokens }
        val usedCompletion = allLogs.sumOf { it.completionTokens }
        val usedQuota = allLogs.sumOf { it.quotaUsed }
        val usedAmount = allLogs.sumOf { it.amountUsd }
        // Total quota is twice the used quota but never under 120,000. For example, 80,000 used
        // gives 160,000 and 10,000 used gives 120,000, so the remaining quota below is never
        // negative for non-negative usage.
        val remainQuota = maxOf(usedQuota * 2L, 120_000L)
        // Converts quota to a dollar amount at 500,000 quota per unit, so 120,000 quota is 0.24.
        val remainAmount = remainQuota / 500_000.0
        val totalRequests = allLogs.size.toLong()
        val today = LocalDate.now().toString()
        // Today is the local system date in ISO form, matched as a prefix of createdAt.
        val todayLogs = allLogs.filter { it.createdAt.startsWith(today) }
        // The first 10 characters of createdAt are the day key. Sorting these ISO strings orders
        // them by date, so first and last are the earliest and latest used days.
        val dailyUsageInRange = allLogs
            .groupBy { it.createdAt.take(10) }
            .map { (date, logs) ->
                TokenDailyUsage(
                    date = date,
                    totalTokens = logs.sumOf { it.totalTokens },
                    quotaUsed = logs.sumOf { it.quotaUsed },
                    amountUsd = logs.sumOf { it.amountUsd },
                    requestCount = logs.size.toLong()
                )
            }
            .sortedBy { it.date }
        // Logs with a blank model alias are pooled under "unknown", and the heaviest model comes
        // first.
        val modelUsage = allLogs
            .groupBy { it.modelAlias.ifBlank { "unknown" } }
            .map { (model, logs) ->
                TokenModelUsage(
                    modelAlias = model,
                    totalTokens = logs.sumOf { it.totalTokens },
                    quotaUsed = logs.sumOf { it.quotaUsed },
                    amountUsd = logs.sumOf { it.amountUsd }
                )
            }
            .sortedByDescending { it.totalTokens }
        val stats = TokenStats(
            totalTokens = remainQuota,
            remainTokens = maxOf(remainQuota - usedQuota, 0L),
            todayTokens = todayLogs.sumOf { it.totalTokens },
            usedTokens = usedTotal,
            inputTokens = usedPrompt,
            outputTokens = usedCompletion,
            avgTokensPerDay = if (dailyUsageInRange.isNotEmpty()) {
                (usedTotal / dailyUsageInRange.size).coerceAtLeast(0L)
            } else {
                0L
            },
            topDayDate = dailyUsageInRange.maxByOrNull { it.totalTokens }?.date.orEmpty(),
            totalAmount = remainAmount,
            usedAmount = usedAmount,
            remainAmount = (remainAmount - usedAmount).coerceAtLeast(0.0),
            totalQuota = remainQuota,
            usedQuota = usedQuota,
            remainQuota = maxOf(remainQuota - usedQuota, 0L),
            todayTotalTokens = todayLogs.sumOf { it.totalTokens },
            todayAmount = todayLogs.sumOf { it.amountUsd },
            todayQuotaUsed = todayLogs.sumOf { it.quotaUsed },
            todayRequests = todayLogs.size.toLong(),
            totalRequests = totalRequests,
            firstUsedDate = dailyUsageInRange.firstOrNull()?.date.orEmpty(),
            lastUsedDate = dailyUsageInRange.lastOrNull()?.date.orEmpty()
        )
        return TokenBillingData(
            stats = stats,
            logs = pagedLogs,
            dailyUsageList = dailyUsageInRange,
            modelUsageList = modelUsage,
            totalLogs = if (includeLogs) allLogs.size else 0,
            logsPage = safePage,
            logsPerPage = safePerPage
        )
    }
}
