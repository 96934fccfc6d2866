package com.peldavo.claw.common.network.api.mock

import com.peldavo.claw.common.network.api.ApiService
import com.peldavo.claw.pages.conversationlist.model.GroupMember
import com.peldavo.claw.pages.recharge.model.TokenUsageLog
import com.peldavo.claw.pages.teams.model.TeamMember
import java.time.Instant
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.time.format.DateTimeParseException
import java.time.temporal.ChronoUnit
import java.util.UUID
import kotlin.random.Random

class MockApiService : ApiService {
    private data class LocalProfilePatch(
        val displayUserCode: String? = null,
        val phone: String? = null,
        val email: String? = null,
        val userIdChangesRemaining: Int? = null
    )
    private data class MockLoginCodeState(
        val code: String,
        val expiresAtMillis: Long
    )
    private data class MockPublicAgentDeployScenario(
        val settleDelayMs: Long,
        val finalStatus: String
    )
    private data class MockPipelineRuntimeState(
        val startedAt: Long,
        val settleDelayMs: Long,
        val finalStatus: String,
        val resolvedStatus: String? = null
    )

    private fun buildMockBillingLogs(
        userId: String,
        startDate: String,
        endDate: String
    ): List<TokenUsageLog> {
        val today = LocalDate.now()
        /**
         * A blank or unparsable start defaults to the first of the current month, and a bad end
         * defaults to today.
         */
        val parsedStart = parseDateOrNull(startDate) ?: today.withDayOfMonth(1)
        val parsedEnd = parseDateOrNull(endDate) ?: today
        /**
         * A reversed range is swapped rather than rejected, so an end date before the start date
         * still yields logs for the same span.
         */
        val safeStart = if (parsedEnd.isBefore(parsedStart)) parsedEnd else parsedStart
        val safeEnd = if (parsedEnd.isBefore(parsedStart)) parsedStart else parsedEnd

        /**
         * Counts both ends: a range from the 1st to the 3rd gives 3 days, and a single date gives
         * 1.
         */
        val totalDays = ChronoUnit.DAYS.between(safeStart, safeEnd).toInt().coerceAtLeast(0) + 1
        // Seeded so the same user and range always yield the same mock logs.
        val random = Random(userId.hashCode() xor totalDays xor 0x5A17)
        val models = listOf("gpt-4o", "gpt-4.1-mini", "deepseek-r1", "claude-3.7")
        val logs = mutableListOf<TokenUsageLog>()

        for (offset in 0 until totalDays) {
            val day = safeStart.plusDays(offset.toLong())
            // The upper bound is exclusive, giving 1 to 3 entries per day. Hours below likewise
            // run from 8 to 22.
            val entryCount = random.nextInt(1, 4)
            repeat(entryCount) { idx ->
                val inputTokens = random.nextInt(180, 1200).toLong()
                val outputTokens = random.nextInt(120, 980).toLong()
                val cachedTokens = (outputTokens * 0.35f).toLong().coerceAtLeast(0L)
                val totalTokens = inputTokens + outputTokens
                // Billing adds 20% to the total, and cost is billed tokens over 500,000. For
                // example, 1000 input plus 500 output gives 1500 total, 1800 billed and a cost of
                // 0.0036.
                val billedTokens = (totalTokens * 1.2f).toLong().coerceAtLeast(1L)
                val costRmb = billedTokens / 500_000.0
                val hour = random.nextInt(8, 23)
                val minute = random.nextInt(0, 60)
                val second = random.nextInt(0, 60)

                logs.add(
                    TokenUsageLog(
                        "mock_${day.format(DateTimeFormatter.BASIC_ISO_DATE)}_${offset}_$idx",
                        "agent_${random.nextInt(1, 6)}",
                        listOf("产品测试", "研究助手", "代码助手", "运营顾问")[random.nextInt(4)],
                        "conv_${random.nextInt(1000, 9999)}",
                        listOf("模型配置体验", "增长实验群", "周会纪要", "-")[random.nextInt(4)],
                        models[random.nextInt(models.size)],
                        "chat",
                        inputTokens,
                        outputTokens,
                        cachedTokens,
                        totalTokens,
                        billedTokens,
                        costRmb,
                        random.nextInt(320, 2600).toLong(),
                        200,
                        random.nextBoolean(),
                        "%sT%02d:%02d:%02dZ".format(
                            day.toString(),
                            hour,
                            minute,
                            second
                        )
                    )
                )
            }
        }

        return logs.sortedByDescending { it.createdAt }
    }

    private fun parseDateOrNull(value: String): LocalDate? {
        val text = value.trim()
        if (text.isBlank()) return null
        return try {
            LocalDate.parse(text, DateTimeFormatter.ISO_LOCAL_DATE)
        } catch (_: DateTimeParseException) {
            null
        }
    }

    private fun normalizeConversationIdForDelete(raw: String): String {
        val value = raw.trim()
        // A blank id maps to an empty string, not null.
        if (value.isBlank()) return ""
        return when {
            // A C2C prefix is dropped and the remainder is stripped again, so "C2Cuser_42" becomes
            // "42". GROUP ids only lose their prefix.
            value.startsWith("C2C", ignoreCase = true) -> stripTencentConversationId(value.substring(3))
            value.startsWith("GROUP", ignoreCase = true) -> value.substring(5).trim()
            else -> stripTencentConversationId(value)
        }
    }

    private fun stripTencentConversationId(raw: String): String {
        val value = raw.trim()
        return when {
            value.startsWith("c2c_", ignoreCase = true) -> value.substring(4).trim()
            value.startsWith("user_", ignoreCase = true) -> value.substring(5).trim()
            value.startsWith("lobster_", ignoreCase = true) -> value.substring(8).trim()
            else -> value
        }
    }

    private fun mergeGroupMembers(
        current: List<GroupMember>,
        ownerUserId: String,
        teamMembers: List<TeamMember>,
        groupId: String,
        ownerNickname: String = "我",
        ownerAvatar: String = "我"
    ): List<GroupMember> {
        val now = nowIso()
        // Keyed by userId, so a later duplicate in current replaces an earlier one.
        val result = current.associateBy { it.userId }.toMutableMap()
        val ownerExisting = result[ownerUserId] ?: GroupMember(
            "gm_${UUID.randomUUID().toString().take(8)}",
            ownerUserId,
            ownerUserId,
            groupId,
            ownerNickname,
            ownerAvatar,
            "owner",
            joinedAt = now
        )
        // The owner's role is forced to "owner" even if the current list held another role for
        // that user.
        result[ownerUserId] = ownerExisting.copy(role = "owner")

        teamMembers.forEach { member ->
            val existing = result[member.userId]
            // Blank team fields keep the existing values, but the role is always recomputed from
            // ownerUserId.
            result[member.userId] = if (existing != null) {
                existing.copy(
                    nickname = member.nickname.ifBlank { existing.nickname },
                    avatar = member.avatar.ifBlank { existing.avatar },
                    role = if (member.userId == ownerUserId) "owner" else "member",
                    userType = member.userType.ifBlank { existing.userType }
                )
            } else {
                GroupMember(
                    "gm_${UUID.randomUUID().toString().take(8)}",
                    member.userId,
                    member.userId,
                    groupId,
                    if (member.nickname.isBlank()) member.userId else member.nickname,
                    member.avatar,
                    if (member.userId == ownerUserId) "owner" else "member",
                    member.userType,
                    now
                )
            }
        }

        // The owner sorts first because false orders before true. The rest follow by nickname,
        // ignoring case.
        return result.values.sortedWith(
            compareBy<GroupMember> { it.userId != ownerUserId }
                .thenBy { it.nickname.lowercase() }
        )
    }

    private fun nowIso(): String = Instant.now().toString()
}
