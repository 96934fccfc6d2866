/*
 * Stores API response strings as files under the app's internal files directory, laid out as
 * root/namespace/user/key.json, with every path segment replaced by its SHA-256 hex digest. The
 * per-feature save and get pairs forward to saveUserPayload and getUserPayload with a fixed
 * namespace and either the shared default key or a caller-supplied conversation key. init must run
 * first: until appContext is set, rootDir yields null, so saves and clears do nothing and reads
 * return an empty string. Errors are logged rather than thrown, and reads fall back to an empty
 * string.
 */
package com.peldavo.claw.common.storage

import android.content.Context
import com.peldavo.claw.common.log.Logger
import java.io.File
import java.security.MessageDigest
import java.util.Locale

object ApiCacheManager {

    private const val TAG = "ApiCacheManager"
    private const val ROOT_DIR_NAME = "api_response_cache"
    /**
     * Key used by namespaces that keep a single entry per user.
     */
    private const val DEFAULT_CACHE_KEY = "default"
    private const val NAMESPACE_CONVERSATION_LIST = "conversation_list"
    private const val NAMESPACE_CONTACTS = "contacts"
    private const val NAMESPACE_CONTACT_GROUPS = "contact_groups"
    private const val NAMESPACE_DISCOVER = "discover"
    private const val NAMESPACE_TEAM_ARTIFACTS = "team_artifacts"
    private const val NAMESPACE_FORWARD_TARGETS = "forward_targets"
    private const val NAMESPACE_CHAT_HISTORY = "chat_history"
    private const val NAMESPACE_TEAMS = "teams"
    private const val NAMESPACE_TASKS = "tasks"

    /**
     * Volatile so a context set by init on one thread is visible to callers on other threads.
     */
    @Volatile
    private var appContext: Context? = null

    fun init(context: Context) {
        // Keeps the application context rather than the caller's, so the singleton does not hold
        // on to an Activity.
        appContext = context.applicationContext
    }

    fun saveConversationListCache(userId: String, payload: String) {
        saveUserPayload(NAMESPACE_CONVERSATION_LIST, userId, DEFAULT_CACHE_KEY, payload)
    }

    fun getConversationListCache(userId: String): String {
        return getUserPayload(NAMESPACE_CONVERSATION_LIST, userId, DEFAULT_CACHE_KEY)
    }

    fun saveContactsCache(userId: String, payload: String) {
        saveUserPayload(NAMESPACE_CONTACTS, userId, DEFAULT_CACHE_KEY, payload)
    }

    fun getContactsCache(userId: String): String {
        return getUserPayload(NAMESPACE_CONTACTS, userId, DEFAULT_CACHE_KEY)
    }

    fun saveContactGroupsCache(userId: String, payload: String) {
        saveUserPayload(NAMESPACE_CONTACT_GROUPS, userId, DEFAULT_CACHE_KEY, payload)
    }

    fun getContactGroupsCache(userId: String): String {
        return getUserPayload(NAMESPACE_CONTACT_GROUPS, userId, DEFAULT_CACHE_KEY)
    }

    fun saveDiscoverCache(userId: String, payload: String) {
        saveUserPayload(NAMESPACE_DISCOVER, userId, DEFAULT_CACHE_KEY, payload)
    }

    fun getDiscoverCache(userId: String): String {
        return getUserPayload(NAMESPACE_DISCOVER, userId, DEFAULT_CACHE_KEY)
    }

    /**
     * Each conversation key gets its own file, and keys are lowercased before hashing, so "ABC"
     * and "abc" share one entry.
     */
    fun saveTeamArtifactsCache(userId: String, conversationKey: String, payload: String) {
        saveUserPayload(NAMESPACE_TEAM_ARTIFACTS, userId, conversationKey, payload)
    }

    fun getTeamArtifactsCache(userId: String, conversationKey: String): String {
        return getUserPayload(NAMESPACE_TEAM_ARTIFACTS, userId, conversationKey)
    }

    fun saveForwardTargetsCache(userId: String, payload: String) {
        saveUserPayload(NAMESPACE_FORWARD_TARGETS, userId, DEFAULT_CACHE_KEY, payload)
    }

    fun getForwardTargetsCache(userId: String): String {
        return getUserPayload(NAMESPACE_FORWARD_TARGETS, userId, DEFAULT_CACHE_KEY)
    }

    fun saveChatHistoryCache(userId: String, conversationKey: String, payload: String) {
        saveUserPayload(NAMESPACE_CHAT_HISTORY, userId, conversationKey, payload)
    }

    fun getChatHistoryCache(userId: String, conversationKey: String): String {
        return getUserPayload(NAMESPACE_CHAT_HISTORY, userId, conversationKey)
    }

    fun saveTeamsCache(userId: String, payload: String) {
        saveUserPayload(NAMESPACE_TEAMS, userId, DEFAULT_CACHE_KEY, payload)
    }

    fun getTeamsCache(userId: String): String {
        return getUserPayload(NAMESPACE_TEAMS, userId, DEFAULT_CACHE_KEY)
    }

    fun saveTasksCache(userId: String, payload: String) {
        saveUserPayload(NAMESPACE_TASKS, userId, DEFAULT_CACHE_KEY, payload)
    }

    fun getTasksCache(userId: String): String {
        return getUserPayload(NAMESPACE_TASKS, userId, DEFAULT_CACHE_KEY)
    }

    fun saveUserPayload(
        namespace: String,
        userId: String,
        cacheKey: String,
        payload: String
    ) {
        // The user id is trimmed but not lowercased, so user ids stay case-sensitive while cache
        // keys do not.
        val safeUserId = userId.trim()
        val safeCacheKey = cacheKey.trim().lowercase(Locale.ROOT)
        if (safeUserId.isBlank() || safeCacheKey.isBlank()) return
        val file = cacheFile(namespace, safeUserId, safeCacheKey) ?: return
        runCatching {
            val cleanValue = payload.trim()
            // A blank payload deletes the existing entry instead of writing, so saving an empty
            // string reads back the same as a missing file.
            if (cleanValue.isBlank()) {
                remove(file)
            } else {
                file.parentFile?.mkdirs()
                // The payload is written to a sibling .tmp file and then renamed over the target,
                // so the .json file is replaced in one step rather than rewritten in place.
                val tempFile = File(file.parentFile, "${file.name}.tmp")
                tempFile.writeText(cleanValue, Charsets.UTF_8)
                if (!tempFile.renameTo(file)) {
                    // If the first rename fails, the target is deleted and the rename retried; a
                    // second failure makes check throw, which runCatching catches and logs.
                    file.delete()
                    check(tempFile.renameTo(file)) { "rename temp cache file failed" }
                }
            }
        }.onFailure {
            Logger.e(TAG, "failed to save api cache: $namespace/$safeUserId/$safeCacheKey", it)
        }
    }

    fun getUserPayload(
        namespace: String,
        userId: String,
        cacheKey: String
    ): String {
        val safeUserId = userId.trim()
        val safeCacheKey = cacheKey.trim().lowercase(Locale.ROOT)
        if (safeUserId.isBlank() || safeCacheKey.isBlank()) return ""
        val file = cacheFile(namespace, safeUserId, safeCacheKey) ?: return ""
        return runCatching {
            // A missing file yields an empty string, and read errors are logged and also become an
            // empty string through getOrDefault.
            if (!file.exists()) "" else file.readText(Charsets.UTF_8)
        }.onFailure {
            Logger.e(TAG, "failed to read api cache: $namespace/$safeUserId/$safeCacheKey", it)
        }.getOrDefault("")
    }

    fun clearUser(userId: String) {
        val safeUserId = userId.trim()
        if (safeUserId.isBlank()) return
        val root = rootDir() ?: return
        val safeUserFile = stableName(safeUserId)
        runCatching {
            // All namespace directories carry hashed names, so every one is scanned and the hashed
            // user directory is removed from each, without needing to know the namespace names.
            root.listFiles().orEmpty().filter { it.isDirectory }.forEach { namespaceDir ->
                File(namespaceDir, safeUserFile).deleteRecursively()
            }
        }.onFailure {
            Logger.e(TAG, "failed to clear user api cache: $safeUserId", it)
        }
    }

    fun clearUserNamespace(namespace: String, userId: String) {
        // The namespace is trimmed and lowercased the same way cacheFile does, so this resolves to
        // the same hashed directory that saves use.
        val safeNamespace = namespace.trim().lowercase(Locale.ROOT)
        val safeUserId = userId.trim()
        if (safeNamespace.isBlank() || safeUserId.isBlank()) return
        val root = rootDir() ?: return
        runCatching {
            File(File(root, stableName(safeNamespace)), stableName(safeUserId)).deleteRecursively()
        }.onFailure {
            Logger.e(TAG, "failed to clear user api cache namespace: $safeNamespace/$safeUserId", it)
        }
    }

    fun clearAll() {
        val root = rootDir() ?: return
        runCatching {
            // This removes the root directory itself; the next save recreates it through mkdirs.
            root.deleteRecursively()
        }.onFailure {
            Logger.e(TAG, "failed to clear all api cache", it)
        }
    }

    private fun cacheFile(
        namespace: String,
        userId: String,
        cacheKey: String
    ): File? {
        // Only the namespace is normalized here; userId and cacheKey arrive already trimmed, and
        // the key already lowercased, from the public callers.
        val safeNamespace = namespace.trim().lowercase(Locale.ROOT)
        if (safeNamespace.isBlank()) return null
        val root = rootDir() ?: return null
        return File(
            File(
                File(root, stableName(safeNamespace)),
                stableName(userId)
            ),
            stableName(cacheKey) + ".json"
        )
    }

    private fun rootDir(): File? {
        return appContext?.let { File(it.filesDir, ROOT_DIR_NAME) }
    }

    /**
     * File.delete returns false for a missing file rather than throwing, so removing an absent
     * entry is a quiet no-op.
     */
    private fun remove(file: File) {
        runCatching {
            file.delete()
        }.onFailure {
            Logger.e(TAG, "failed to remove api cache: ${file.name}", it)
        }
    }

    /**
     * Hashing gives fixed-length names, so slashes or other characters in ids cannot reach the
     * path. Each digest byte becomes two lowercase hex digits, for 64 characters in total. For
     * example, byte 0x0A becomes 10 + 256 = 266, which is "10a" and then "0a"; byte -1 masks to
     * 255, giving 511, which is "1ff" and then "ff".
     */
    private fun stableName(raw: String): String {
        val digest = MessageDigest.getInstance("SHA-256").digest(raw.trim().toByteArray(Charsets.UTF_8))
        return digest.joinToString(separator = "") { byte ->
            ((byte.toInt() and 0xff) + 0x100).toString(16).substring(1)
        }
    }
}
