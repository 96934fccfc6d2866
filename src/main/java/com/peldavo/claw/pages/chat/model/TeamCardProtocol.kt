/*
 * Turns a TeamCardPayload into message text by putting TEAM_CARD_PREFIX before its Gson JSON, and
 * reads such text back, returning null for anything else.
 */
package com.peldavo.claw.pages.chat.model

import com.google.gson.Gson

const val TEAM_CARD_PREFIX = "[[TEAM_CARD]]"

private val teamCardGson = Gson()

fun encodeTeamCardPayload(payload: TeamCardPayload): String {
    return TEAM_CARD_PREFIX + teamCardGson.toJson(payload)
}

fun parseTeamCardPayload(content: String): TeamCardPayload? {
    val raw = content.trim()
    if (!raw.startsWith(TEAM_CARD_PREFIX)) return null
    val body = raw.removePrefix(TEAM_CARD_PREFIX).trim()
    if (body.isBlank()) return null
    // JSON that Gson cannot read yields null instead of an exception.
    return runCatching { teamCardGson.fromJson(body, TeamCardPayload::class.java) }.getOrNull()
}
