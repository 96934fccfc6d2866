package com.peldavo.claw.common.i18n

import com.peldavo.claw.R
import java.util.Locale

/**
 * App language options the app can show and save.
 */
enum class AppLanguage(
    /** Stable value saved by the app. */
    val storageTag: String,
    /** Locale tag passed to Android locale APIs. */
    val localeTag: String,
    /** String resource used when showing the language name. */
    val displayNameRes: Int
) {
    CHINESE_SIMPLIFIED(
        storageTag = "zh-CN",
        localeTag = "zh-CN",
        displayNameRes = R.string.common_language_option_chinese
    ),

    ENGLISH(
        storageTag = "en-US",
        localeTag = "en-US",
        displayNameRes = R.string.common_language_option_english
    );

    companion object {
        /** Languages the app supports. */
        val supported: List<AppLanguage> = listOf(
            CHINESE_SIMPLIFIED,
            ENGLISH
        )

        /**
         * Turns a saved or system language tag into a supported language.
         *
         * @param rawTag Saved tag or system locale tag.
         * @return Matching supported language, or null when it is not supported.
         */
        fun fromStorageTag(rawTag: String): AppLanguage? {
            // A blank or whitespace-only tag never matches anything, including a blank saved
            // value.
            val normalizedTag = rawTag.trim()
            if (normalizedTag.isBlank()) {
                return null
            }

            // Saved tags are checked before locale tags, and both comparisons ignore case. For
            // example, "EN-us" matches ENGLISH.
            supported.firstOrNull { language ->
                language.storageTag.equals(normalizedTag, ignoreCase = true)
            }?.let { return it }

            supported.firstOrNull { language ->
                language.localeTag.equals(normalizedTag, ignoreCase = true)
            }?.let { return it }

            // Underscores become hyphens so tags like "zh_CN" parse. Any tag whose language code
            // is "zh" or "en" resolves here. For example, "zh-TW" gives CHINESE_SIMPLIFIED and
            // "en-GB" gives ENGLISH.
            val locale = Locale.forLanguageTag(normalizedTag.replace('_', '-'))
            val languageCode = locale.language.trim().lowercase()
            if (languageCode.isNotBlank()) {
                fromLanguageCode(languageCode)?.let { return it }
            }

            // When parsing finds no language code, the text before the first '-' is tried instead.
            return fromLanguageCode(normalizedTag.substringBefore('-').trim().lowercase())
        }

        /** Fallback language when no other language can be resolved. */
        fun resolveDefault(): AppLanguage = CHINESE_SIMPLIFIED

        /**
         * Only the bare primary code is accepted here. Region and script are ignored.
         */
        private fun fromLanguageCode(languageCode: String): AppLanguage? {
            return when (languageCode) {
                "zh" -> CHINESE_SIMPLIFIED
                "en" -> ENGLISH
                else -> null
            }
        }
    }
}
