/*
 * Maps avatar token strings to drawable resource ids and picks a stable default avatar from a seed
 * string. Two seven-entry lists, one of user avatars and one of lobster avatars, supply both the
 * defaults and the setup pickers. A combined lookup map also accepts extra user tokens that reuse
 * existing drawables. Every default function hashes the seed through indexFromSeed, so the same
 * seed always gives the same entry.
 */
package com.peldavo.claw.common.ui

import com.peldavo.claw.R

object DefaultAvatarCatalog {
    private val userAvatarItems: List<Pair<String, Int>> = listOf(
        "avatar_user_random_01" to R.drawable.avatar_user_random_01,
        "avatar_user_random_02" to R.drawable.avatar_user_random_02,
        "avatar_user_random_03" to R.drawable.avatar_user_random_03,
        "avatar_user_random_04" to R.drawable.avatar_user_random_04,
        "avatar_user_random_05" to R.drawable.avatar_user_random_05,
        "avatar_user_random_06" to R.drawable.avatar_user_random_06,
        "avatar_user_random_07" to R.drawable.avatar_user_random_07,
    )

    private val lobsterAvatarItems: List<Pair<String, Int>> = listOf(
        "avatar_lobster_random_01" to R.drawable.avatar_lobster_random_01,
        "avatar_lobster_random_02" to R.drawable.avatar_lobster_random_02,
        "avatar_lobster_random_03" to R.drawable.avatar_lobster_random_03,
        "avatar_lobster_random_04" to R.drawable.avatar_lobster_random_04,
        "avatar_lobster_random_05" to R.drawable.avatar_lobster_random_05,
        "avatar_lobster_random_06" to R.drawable.avatar_lobster_random_06,
        "avatar_lobster_random_07" to R.drawable.avatar_lobster_random_07,
    )

    /**
     * Extra user tokens that resolve to reused drawables; they exist only in the lookup map, so no
     * default or picker function ever returns them.
     */
    private val legacyUserAvatarAliases: List<Pair<String, Int>> = listOf(
        "avatar_user_random_08" to R.drawable.avatar_user_random_01,
        "avatar_user_random_09" to R.drawable.avatar_user_random_02,
        "avatar_user_random_10" to R.drawable.avatar_user_random_03,
        "avatar_user_random_11" to R.drawable.avatar_user_random_04,
        "avatar_user_random_12" to R.drawable.avatar_user_random_05,
        "avatar_user_random_13" to R.drawable.avatar_user_random_06,
        "avatar_user_random_14" to R.drawable.avatar_user_random_07,
        "avatar_user_random_15" to R.drawable.avatar_user_random_01,
        "avatar_user_random_16" to R.drawable.avatar_user_random_02,
    )

    /**
     * Built with toMap, where a later duplicate key would overwrite an earlier one; the three
     * lists share no token, so all 23 tokens stay resolvable.
     */
    private val tokenToDrawable: Map<String, Int> = (userAvatarItems + lobsterAvatarItems + legacyUserAvatarAliases).toMap()
    /**
     * take(7) on these seven-item lists keeps every item and would cap the pickers at seven if the
     * source lists grew.
     */
    private val profileSetupUserAvatarItems: List<Pair<String, Int>> = userAvatarItems.take(7)
    private val agentSetupAvatarItems: List<Pair<String, Int>> = lobsterAvatarItems.take(7)

    /**
     * The matching drawable function indexes the same list with the same seed, so a seed's default
     * token and default drawable always name the same entry.
     */
    fun defaultUserToken(seed: String): String {
        return userAvatarItems[indexFromSeed(seed = seed, size = userAvatarItems.size)].first
    }

    fun defaultProfileSetupUserToken(seed: String): String {
        return profileSetupUserAvatarItems[indexFromSeed(seed = seed, size = profileSetupUserAvatarItems.size)].first
    }

    fun defaultLobsterToken(seed: String): String {
        return lobsterAvatarItems[indexFromSeed(seed = seed, size = lobsterAvatarItems.size)].first
    }

    fun defaultUserDrawable(seed: String): Int {
        return userAvatarItems[indexFromSeed(seed = seed, size = userAvatarItems.size)].second
    }

    fun defaultLobsterDrawable(seed: String): Int {
        return lobsterAvatarItems[indexFromSeed(seed = seed, size = lobsterAvatarItems.size)].second
    }

    fun profileSetupUserTokens(): List<String> = profileSetupUserAvatarItems.map { it.first }

    fun agentSetupTokens(): List<String> = agentSetupAvatarItems.map { it.first }

    /**
     * Surrounding whitespace is dropped before lookup; an unknown token gives null rather than a
     * fallback drawable.
     */
    fun resolveDrawable(token: String): Int? = tokenToDrawable[token.trim()]

    // Blank seeds map to the first item; otherwise the non-negative hash picks an index.
    private fun indexFromSeed(seed: String, size: Int): Int {
        if (size <= 1) return 0
        val hash = if (seed.isBlank()) 0 else seed.hashCode()
        // Masking with Int.MAX_VALUE clears the sign bit, so a hash of -5 becomes 2147483643, and
        // 2147483643 % 7 = 4.
        val normalized = (if (hash == Int.MIN_VALUE) 0 else hash) and Int.MAX_VALUE
        return normalized % size
    }
}
