/*
 * Decides whether a search keyword matches text, first by a plain case-insensitive substring check
 * and then against a romanized form of the target. The target's romanized tokens are joined into
 * full and initials strings. These are held in a lock-guarded LRU cache keyed by the raw target.
 * Below Android Q no transliteration happens and text is only lowercased.
 */
package com.peldavo.claw.common.util

import android.icu.text.Transliterator
import android.os.Build
import java.util.LinkedHashMap
import java.util.Locale

object PinyinSearchMatcher {
    private const val CACHE_MAX_SIZE = 600

    /**
     * Null below Q or when the ICU rule cannot be built.
     */
    private val transliterator: Transliterator? = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
        runCatching {
            Transliterator.getInstance("Any-Latin; Latin-ASCII")
        }.getOrNull()
    } else {
        null
    }

    /**
     * Guards every cache access, reads included, because get on an access-ordered map reorders its
     * entries.
     */
    private val cacheLock = Any()

    // Access-ordered map that drops the least recently used entry beyond the size limit.
    private val cache = object : LinkedHashMap<String, PinyinIndex>(CACHE_MAX_SIZE, 0.75f, true) {
        override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, PinyinIndex>?): Boolean {
            return size > CACHE_MAX_SIZE
        }
    }

    fun matchesAny(keyword: String, vararg candidates: String): Boolean {
        if (keyword.isBlank()) {
            return true
        }
        // With a non-blank keyword, an empty candidate list gives false.
        return candidates.any { matches(it, keyword) }
    }

    fun matches(target: String, keyword: String): Boolean {
        val normalizedKeyword = normalize(keyword)
        if (normalizedKeyword.isBlank()) {
            return true
        }

        val normalizedTarget = normalize(target)
        if (normalizedTarget.isBlank()) {
            return false
        }

        if (normalizedTarget.contains(normalizedKeyword)) {
            return true
        }

        // A keyword with no a-z or 0-9 left after romanizing cannot hit the index, so it fails
        // here.
        val asciiKeyword = toAsciiCompact(keyword)
        if (asciiKeyword.isBlank()) {
            return false
        }

        val pinyinIndex = pinyinIndexFor(target)
        // If the target romanizes to "bei jing", full is "beijing" and initials is "bj", so the
        // keyword "bj" matches.
        return pinyinIndex.full.contains(asciiKeyword) || pinyinIndex.initials.contains(asciiKeyword)
    }

    private fun pinyinIndexFor(source: String): PinyinIndex {
        synchronized(cacheLock) {
            cache[source]?.let { return it }
        }

        // The index is built outside the lock, so concurrent misses may compute the same entry
        // twice; both results are equal.
        val romanized = transliterateToLatin(source)
        val tokens = romanized.split(Regex("[^a-z0-9]+")).filter { it.isNotBlank() }
        val index = PinyinIndex(
            full = tokens.joinToString(""),
            initials = tokens.joinToString("") { token -> token.firstOrNull()?.toString().orEmpty() }
        )

        synchronized(cacheLock) {
            cache[source] = index
        }
        return index
    }

    private fun normalize(value: String): String {
        return value.trim().lowercase(Locale.ROOT)
    }

    private fun transliterateToLatin(value: String): String {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            return value.lowercase(Locale.ROOT)
        }

        // An exception falls back to the original text, while a null transliterator yields an
        // empty string.
        return runCatching {
            transliterator?.transliterate(value) ?: ""
        }.getOrDefault(value)
            .lowercase(Locale.ROOT)
    }

    private fun toAsciiCompact(value: String): String {
        val romanized = transliterateToLatin(value)
        return buildString(romanized.length) {
            romanized.forEach { char ->
                if (char in 'a'..'z' || char in '0'..'9') {
                    append(char)
                }
            }
        }
    }

    private data class PinyinIndex(
        val full: String,
        val initials: String
    )
}
