package com.peldavo.claw.pages.recharge.model

/**
 * Token 使用历史的单条记录
 */
data class TokenUsageLog(
    val requestId: String = "",
    val agentId: String = "",
    val agentName: String = "",
    val conversationId: String = "",
    val conversationName: String = "",
    val modelAlias: String = "",
    val capability: String = "",
    val promptTokens: Long = 0L,
    val completionTokens: Long = 0L,
    val reasoningTokens: Long = 0L,
    val totalTokens: Long = 0L,
    val quotaUsed: Long = 0L,
    val amountUsd: Double = 0.0,
    val latencyMs: Long = 0L,
    val statusCode: Int = 0,
    val stream: Boolean = false,
    val createdAt: String = ""
)
