/*
 * Fetches a conversation's deliverables and its knowledge-base tree from a Retrofit backend that
 * may return many JSON shapes, and turns them into UI models. listArtifacts builds one or more
 * queries from the conversation ids, tries them in order and maps each JSON item through
 * toTeamArtifact, which derives the type, size and time labels. getUnifiedArtifactSpace loads a
 * knowledge tree, narrows it to the requested group's directory, fills in each directory's
 * children by listing it, and then flattens the tree with buildUnifiedArtifactSpace into roots and
 * files deduplicated by logical path. Shared JSON helpers unwrap response envelopes, throw on
 * error codes and read the first usable field among several alternative keys.
 */
package com.peldavo.claw.pages.teamartifacts.api

import com.peldavo.claw.common.base.BaseApi
import com.peldavo.claw.common.app.AppConfig
import com.peldavo.claw.common.network.api.HttpClient
import com.peldavo.claw.pages.conversationlist.model.ConversationType
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.peldavo.claw.R
import com.peldavo.claw.common.i18n.L10n
import com.peldavo.claw.features.auth.AuthState
import com.peldavo.claw.pages.teamartifacts.model.TeamArtifact
import com.peldavo.claw.pages.teamartifacts.model.TeamArtifactType
import com.peldavo.claw.pages.teamartifacts.model.UnifiedArtifactFile
import com.peldavo.claw.pages.teamartifacts.model.UnifiedArtifactRoot
import com.peldavo.claw.pages.teamartifacts.model.UnifiedArtifactRootKind
import com.peldavo.claw.pages.teamartifacts.model.UnifiedArtifactSectionKind
import java.net.URL
import java.net.URLDecoder
import java.time.Instant
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale
import kotlin.math.roundToLong

class TeamArtifactsApi : BaseApi() {
    companion object {
        /**
         * Group id of the personal knowledge tree. A group conversation that resolves to this id
         * gets no tree, and buildUnifiedArtifactSpace treats any tree carrying it as personal.
         */
        private const val DEFAULT_KNOWLEDGE_GROUP_ID = "default"
    }

    /**
     * Built on first use and then reused for every call, on the shared HttpClient and the
     * configured artifacts base URL.
     */
    private val backend by lazy {
        Retrofit.Builder()
            .baseUrl(AppConfig.teamArtifactsBaseUrl)
            .client(HttpClient.instance)
            .addConverterFactory(GsonConverterFactory.create())
            .build()
            .create(DeliverablesBackendApi::class.java)
    }

    /**
     * The page is clamped to at least 1 and the page size to 1..200 inside
     * buildDeliverablesQueries, before any request is sent.
     */
    suspend fun listArtifacts(
        conversationId: String,
        conversationType: ConversationType,
        rawConversationId: String = "",
        page: Int = 1,
        pageSize: Int = 100,
    ): TeamArtifactListResult = call {
        val queries =
            buildDeliverablesQueries(conversationId, conversationType, rawConversationId, page, pageSize)
        // There are no queries when the group id is blank or no user is signed in, so the empty
        // result is returned without a network call.
        if (queries.isEmpty()) return@call TeamArtifactListResult(emptyList(), 0)

        // Try each query in turn; the first non-empty result wins, otherwise the last successful one is returned.
        var lastResult = TeamArtifactListResult(emptyList(), 0)
        // Tells "every query failed" apart from "queries succeeded but found nothing", which
        // decides between throwing and returning the empty result.
        var hasSuccess = false
        var lastError: Throwable? = null
        for (query in queries) {
            // A failing query is remembered and skipped, so a later candidate id still gets its
            // turn.
            val result = runCatching { fetchDeliverables(query) }
                .onFailure { lastError = it }
                .getOrNull() ?: continue
            hasSuccess = true
            lastResult = result
            // A positive total with no items also wins, for example when the requested page lies
            // past the end of a non-empty list.
            if (result.items.isNotEmpty() || result.total > 0) return@call result
        }
        // Throws only when no query succeeded. For example, if the first query throws and the
        // second returns an empty list, the empty list is returned and the first error is dropped.
        if (!hasSuccess) throw lastError ?: IllegalStateException("list deliverables failed")
        lastResult
    }

    private suspend fun fetchDeliverables(query: DeliverablesQuery): TeamArtifactListResult {
        val response = backend.listDeliverables(
            DeliverablesListRequest(
                sourceType = query.sourceType.value,
                sourceId = query.sourceId,
                lobsterId = query.lobsterId,
                page = query.page,
                pageSize = query.pageSize,
            ),
        )
        val payload = response.resolvePayloadObject()
        // Items are read from the first array found among the listed keys, and non-object entries
        // are skipped. toTeamArtifact stamps an undated item with the current time, so such items
        // sort as newest, while dates that cannot be parsed become 0 and sink to the end.
        val items = payload.firstArrayField("items", "list", "rows", "records", "deliverables")
            .mapNotNull { it.asJsonObjectOrNull() }
            .map { it.toTeamArtifact() }
            .sortedByDescending { parseEpochMillis(it.createdAt) }
        // The total is taken from "total" or "count" when present, otherwise it is the page size.
        // It is raised to at least the item count, so total 3 with 5 items reports 5.
        val total = payload.longField("total", "count")?.toInt() ?: items.size
        return TeamArtifactListResult(items, total.coerceAtLeast(items.size))
    }

    /**
     * Requests a single-item page and relies on the server's total. If the response has no total
     * field, the result falls back to the item count and so is at most 1.
     */
    suspend fun countArtifacts(
        conversationId: String,
        conversationType: ConversationType,
        rawConversationId: String = "",
    ): Int = listArtifacts(conversationId, conversationType, rawConversationId, page = 1, pageSize = 1).total

    suspend fun getUnifiedArtifactSpace(
        conversationId: String,
        conversationType: ConversationType,
        rawConversationId: String = "",
        conversationTitle: String = "",
    ): UnifiedArtifactSpaceResult = call {
        // Peer conversations always show the personal default tree. Group conversations show only
        // their own group's tree, and none when the id is blank or equals the default id.
        val groups = when (conversationType) {
            ConversationType.LOBSTER -> listOf(
                fetchHydratedKnowledgeTree(DEFAULT_KNOWLEDGE_GROUP_ID)
                    .withFallbackGroupId(DEFAULT_KNOWLEDGE_GROUP_ID),
            )

            ConversationType.GROUP -> {
                val groupId = normalizeGroupConversationId(conversationId, rawConversationId)
                if (groupId.isBlank() || groupId == DEFAULT_KNOWLEDGE_GROUP_ID) {
                    emptyList()
                } else {
                    // The conversation title is passed as the group name so toRequestedGroupTree
                    // can find a directory with that name.
                    listOf(fetchHydratedKnowledgeTree(groupId, conversationTitle))
                }
            }
        }
        buildUnifiedArtifactSpace(groups)
    }

    private suspend fun fetchHydratedKnowledgeTree(
        groupId: String,
        groupName: String = "",
    ): KnowledgeDocument {
        // A blank group id falls back to the default group, so this never requests a tree for an
        // empty id.
        val normalizedGroupId = groupId.trim().ifBlank { DEFAULT_KNOWLEDGE_GROUP_ID }
        val treeResponse = backend.getKnowledgeTree(
            KnowledgeTreeRequest(groupId = normalizedGroupId),
        )
        val tree = treeResponse.resolvePayloadObject()
            .toKnowledgeDocument()
            .withFallbackGroupId(normalizedGroupId)
        // Narrowing before hydration makes the directory listings start from the group's own
        // directory rather than from the whole tree.
        val requestedGroupTree = if (normalizedGroupId == DEFAULT_KNOWLEDGE_GROUP_ID) {
            tree
        } else {
            tree.toRequestedGroupTree(normalizedGroupId, groupName)
        }
        // A single cache is shared by the whole recursion and keyed by group and directory id, so
        // each directory is listed at most once per call even when it appears under several
        // parents.
        val directoryDocumentCache = mutableMapOf<String, List<KnowledgeDocument>>()
        val hydratedTree = hydrateKnowledgeDirectory(
            document = requestedGroupTree,
            groupId = normalizedGroupId,
            visitedDirectoryIds = emptySet(),
            directoryDocumentCache = directoryDocumentCache,
        )
        // Narrowing runs again on the hydrated tree, so a directory that only appears in the
        // listings can still be selected, and every node gets the requested group id.
        return if (normalizedGroupId == DEFAULT_KNOWLEDGE_GROUP_ID) {
            hydratedTree
        } else {
            hydratedTree.toRequestedGroupTree(normalizedGroupId, groupName)
        }
    }

    /**
     * Merges the children already embedded in the tree with those returned by the list endpoint
     * for this directory, then recurses into each child directory. The visited set grows along
     * each path only, so it stops cycles without blocking the same directory under another parent.
     */
    private suspend fun hydrateKnowledgeDirectory(
        document: KnowledgeDocument,
        groupId: String,
        visitedDirectoryIds: Set<Long>,
        directoryDocumentCache: MutableMap<String, List<KnowledgeDocument>>,
    ): KnowledgeDocument {
        // A non-positive id counts as "no id". Such a node is listed with a null parent id and
        // cached under key "group:0".
        val directoryId = document.id.takeIf { it > 0L }
        if (directoryId != null) {
            // Already visited: cut the cycle and drop the children.
            if (visitedDirectoryIds.contains(directoryId)) {
                // Returning the node with no children ends the recursion when a directory id
                // repeats along the current path.
                return document.copy(children = emptyList())
            }
        }
        // A copy of the visited set is passed down, so sibling branches do not see each other's
        // ids.
        val nextVisitedDirectoryIds = directoryId?.let { visitedDirectoryIds.plus(it) } ?: visitedDirectoryIds
        val documentsCacheKey = "$groupId:${directoryId ?: 0L}"
        // A listing failure yields an empty list, so the tree is still built from its embedded
        // children. Listed documents that already sit anywhere under this node are removed
        // afterwards to avoid duplicates.
        val directoryDocuments = directoryDocumentCache.getOrPut(documentsCacheKey) {
            runCatching {
                backend.listKnowledgeDocuments(
                    KnowledgeListRequest(
                        groupId = groupId,
                        parentId = directoryId,
                    ),
                ).resolvePayloadArray()
                    .mapNotNull { it.asJsonObjectOrNull()?.toKnowledgeDocument() }
                    .map { it.withFallbackGroupId(groupId) }
            }.getOrDefault(emptyList())
        }
            .filterNot { existing -> document.containsKnowledgeDocument(existing) }
        val existingDirectories = document.children.filter { it.isDir }
        val existingFiles = document.children.filterNot { it.isDir }
        // Embedded directories win over listed ones with the same merge key (putIfAbsent), so the
        // embedded directory's existing children are kept.
        val childDirectories = existingDirectories
            .associateBy { it.knowledgeMergeKey() }
            .toMutableMap()
        directoryDocuments
            .filter { it.isDir }
            .forEach { directory ->
                childDirectories.putIfAbsent(directory.knowledgeMergeKey(), directory)
            }
        val childFiles = existingFiles
            .associateBy { it.knowledgeMergeKey() }
            .toMutableMap()
        // Listed files, by contrast, replace embedded files with the same key. For example, an
        // embedded file id 7 is swapped for the listed file id 7.
        directoryDocuments
            .filterNot { it.isDir }
            .forEach { file -> childFiles[file.knowledgeMergeKey()] = file }
        // Child directories are hydrated one after another and placed before the files in the
        // result.
        val hydratedChildren = childDirectories.values.map { child ->
            hydrateKnowledgeDirectory(child, groupId, nextVisitedDirectoryIds, directoryDocumentCache)
        } + childFiles.values
        return document.copy(children = hydratedChildren)
    }
}

/**
 * Name used for the personal root when neither a directory name nor a non-generic tree name is
 * available.
 */
private const val PERSONAL_ROOT_NAME = ""

/**
 * Keys that may hold a node's child array, checked in this order. Having an array under any of
 * them also marks an object as a document node in hasKnowledgeDocumentFields.
 */
private val PAYLOAD_ARRAY_KEYS = arrayOf(
    "children",
    "items",
    "list",
    "rows",
    "records",
    "documents",
    "files",
    "nodes",
)

/**
 * Keys under which a response may wrap its actual payload object, checked in this order.
 */
private val PAYLOAD_OBJECT_KEYS = arrayOf(
    "root",
    "tree",
    "document",
    "node",
    "item",
    "record",
)

/**
 * Fills blank group ids down the tree. A node that has its own group id passes that id, not the
 * argument, on to its descendants.
 */
internal fun KnowledgeDocument.withFallbackGroupId(groupId: String): KnowledgeDocument {
    val resolvedGroupId = this.groupId.ifBlank { groupId }
    return copy(
        groupId = resolvedGroupId,
        children = children.map { child -> child.withFallbackGroupId(resolvedGroupId) },
    )
}

/**
 * Overrides every node's group id with the requested one. A blank request keeps each node's own
 * id, and that id then becomes the one passed down.
 */
private fun KnowledgeDocument.withRequestedGroupId(groupId: String): KnowledgeDocument {
    val resolvedGroupId = groupId.trim().ifBlank { this.groupId }
    return copy(
        groupId = resolvedGroupId,
        children = children.map { child -> child.withRequestedGroupId(resolvedGroupId) },
    )
}

/**
 * Picks the subtree for a group. It takes the first directory whose name matches the group name,
 * ignoring case; failing that, the first directory that wraps a raw/wiki-style container; failing
 * that, the tree itself. The chosen node's name is cleared when it is generic or names a
 * container.
 */
internal fun KnowledgeDocument.toRequestedGroupTree(groupId: String, groupName: String): KnowledgeDocument {
    val requestedGroupId = groupId.trim().ifBlank { this.groupId.ifBlank { "default" } }
    val requestedGroupName = groupName.trim().takeIf { it.isNotBlank() }
    val namedDirectory = requestedGroupName?.let { findDirectoryByName(this, it) }
    val resolvedDirectory = namedDirectory ?: findWrappedGroupDirectory(this) ?: this
    val resolvedName = resolvedDirectory.name.trim()
    return resolvedDirectory.copy(
        groupId = requestedGroupId,
        name = resolvedName.takeIf {
            !isGenericRootName(it) && !isPersonalRootName(it) && !isArtifactContainerName(it)
        }.orEmpty(),
        children = if (resolvedDirectory === this && (resolvedDirectory.groupId == "default" || isPersonalRootName(resolvedName))) {
            emptyList()
        } else {
            resolvedDirectory.children
        }.map { child -> child.withRequestedGroupId(requestedGroupId) },
    )
}

/**
 * Checks all direct child directories before descending, then searches each child directory
 * depth-first in order. Files are never matched, and a blank name matches nothing.
 */
private fun findDirectoryByName(dir: KnowledgeDocument, name: String): KnowledgeDocument? {
    val normalizedName = name.trim()
    if (normalizedName.isBlank()) return null
    dir.children.firstOrNull { child ->
        child.isDir && child.name.trim().equals(normalizedName, ignoreCase = true)
    }?.let { return it }
    dir.children.forEach { child ->
        if (!child.isDir) return@forEach
        findDirectoryByName(child, normalizedName)?.let { return it }
    }
    return null
}

/**
 * Finds a directory that is not itself a container but has a container directory somewhere below
 * it. It uses the same order as findDirectoryByName: direct children first, then depth-first.
 */
private fun findWrappedGroupDirectory(dir: KnowledgeDocument): KnowledgeDocument? {
    dir.children.firstOrNull { child ->
        child.isDir &&
            !isPersonalRootName(child.name.trim()) &&
            !isArtifactContainerName(child.name.trim()) &&
            child.containsArtifactContainer()
    }?.let { return it }
    dir.children.forEach { child ->
        if (!child.isDir) return@forEach
        findWrappedGroupDirectory(child)?.let { return it }
    }
    return null
}

/**
 * Looks at any depth, so a raw or wiki directory nested several levels down still counts.
 */
private fun KnowledgeDocument.containsArtifactContainer(): Boolean {
    return children.any { child -> child.isDir && isArtifactContainerName(child.name.trim()) } ||
        children.any { child -> child.isDir && child.containsArtifactContainer() }
}

internal fun buildDeliverablesQueries(
    conversationId: String,
    conversationType: ConversationType,
    rawConversationId: String,
    page: Int,
    pageSize: Int,
): List<DeliverablesQuery> {
    // For example, page 0 becomes 1 and a page size of 500 becomes 200.
    val safePage = page.coerceAtLeast(1)
    val safePageSize = pageSize.coerceIn(1, 200)
    return when (conversationType) {
        // A group yields a single query keyed by the group id with no peer id.
        ConversationType.GROUP -> {
            val groupId = normalizeGroupConversationId(conversationId, rawConversationId)
            if (groupId.isBlank()) {
                emptyList()
            } else {
                listOf(
                    DeliverablesQuery(
                        sourceType = DeliverablesSourceType.GROUP,
                        sourceId = groupId,
                        lobsterId = null,
                        page = safePage,
                        pageSize = safePageSize,
                    ),
                )
            }
        }
        // A peer conversation needs the signed-in user's id as the source. It yields one C2C query
        // per candidate peer id, in candidate order, and listArtifacts tries them in that order.
        ConversationType.LOBSTER -> {
            val myId = AuthState.userId().trim()
            if (myId.isBlank()) {
                emptyList()
            } else {
                normalizePeerConversationIds(conversationId, rawConversationId)
                    .map { targetId ->
                        DeliverablesQuery(
                            sourceType = DeliverablesSourceType.C2C,
                            sourceId = myId,
                            lobsterId = targetId,
                            page = safePage,
                            pageSize = safePageSize,
                        )
                    }
            }
        }
    }
}

/**
 * Takes the first non-blank of the two ids, then strips "GROUP_" and then "GROUP" ignoring case.
 * For example, "group_42" becomes "42" and "GROUP42" becomes "42".
 */
internal fun normalizeGroupConversationId(conversationId: String, rawConversationId: String): String {
    val source = listOf(conversationId, rawConversationId).firstOrNull { it.isNotBlank() }.orEmpty().trim()
    val withoutGroupPrefix = source.removePrefixIgnoreCase("GROUP_").removePrefixIgnoreCase("GROUP")
    return withoutGroupPrefix.trimStart(*charArrayOf()).trim()
}

/**
 * The linked set drops duplicates and keeps insertion order. Candidates from the explicit peer
 * prefixes come first (raw id before conversation id), then the stripped forms of both ids.
 */
private fun normalizePeerConversationIds(conversationId: String, rawConversationId: String): List<String> {
    val candidates = linkedSetOf<String>()
    addExplicitLobsterPeerCandidate(rawConversationId, candidates)
    addExplicitLobsterPeerCandidate(conversationId, candidates)
    listOf(rawConversationId, conversationId).forEach { source ->
        stripPeerPrefix(source).takeIf { it.isNotBlank() }?.let(candidates::add)
    }
    return candidates.toList()
}

private fun addExplicitLobsterPeerCandidate(value: String, candidates: MutableSet<String>) {
    if (value.trim().isBlank()) return
    val normalized = value.trim()
        .let { source ->
            if (source.startsWith("", ignoreCase = true)) {
                source.substring(3).trimStart(*charArrayOf())
            } else {
                source
            }
        }
        .trim()
    if (
        normalized.startsWith("lobster_", ignoreCase = true) ||
        normalized.startsWith("", ignoreCase = true) ||
        normalized.startsWith("claw_", ignoreCase = true)
    ) {
        stripPeerPrefix(normalized).takeIf { it.isNotBlank() }?.let(candidates::add)
    }
}

private fun stripPeerPrefix(value: String): String {
    var result = value.trim()
    if (result.isBlank()) return ""
    result = when {
        result.startsWith("", ignoreCase = true) -> stripPeerPrefix(result.substring(3).trimStart(*charArrayOf()))
        result.startsWith("user_", ignoreCase = true) -> result.substring(5)
        result.startsWith("lobster_", ignoreCase = true) -> result.substring(8)
        result.startsWith("", ignoreCase = true) -> result.substring(4)
        result.startsWith("claw_", ignoreCase = true) -> result.substring(5)
        result.startsWith("", ignoreCase = true) -> result.substring(4)
        else -> result
    }
    return result.trim()
}

/**
 * Removes the prefix once, ignoring case, and returns the string unchanged when it does not start
 * with it.
 */
private fun String.removePrefixIgnoreCase(prefix: String): String {
    return if (startsWith(prefix, ignoreCase = true)) substring(prefix.length) else this
}

/**
 * Unwraps the envelope and normalises the result to an object. A bare array [a, b] becomes
 * {"items": [a, b], "total": 2}, so fetchDeliverables reads both shapes the same way. A primitive
 * payload gives an empty object.
 */
internal fun JsonElement.resolvePayloadObject(): JsonObject {
    val payload = resolvePayloadElement(this)
    if (payload.isJsonArray) {
        return JsonObject().apply {
            add("items", payload.asJsonArray)
            addProperty("total", payload.asJsonArray.size())
        }
    }
    val payloadObject = payload.asJsonObjectOrNull() ?: return JsonObject()
    return firstObjectField(payloadObject, *PAYLOAD_OBJECT_KEYS) ?: payloadObject
}

/**
 * An array payload is used as is. An object payload yields its first child array, and anything
 * else yields an empty list.
 */
internal fun JsonElement.resolvePayloadArray(): List<JsonElement> {
    val payload = resolvePayloadElement(this)
    return when {
        payload.isJsonArray -> payload.asJsonArray.toList()
        payload.isJsonObject -> payload.asJsonObject.firstArrayField(*PAYLOAD_ARRAY_KEYS).toList()
        else -> emptyList()
    }
}

/**
 * Unwraps at most eight levels, validating each object on the way. "data" is followed only when
 * the object has envelope fields. A non-document object is entered through its first wrapper key.
 * For example, {"code":0,"data":{"tree":{"name":"x"}}} goes from data to tree and returns the
 * named node.
 */
private fun resolvePayloadElement(root: JsonElement): JsonElement {
    var current: JsonElement = root
    repeat(8) {
        val currentObject = current.asJsonObjectOrNull() ?: return current
        // Validation runs on every level, so an error code in a nested envelope still throws.
        validateEnvelope(currentObject)
        val data = currentObject.get("data")
        if (data != null && looksLikeEnvelope(currentObject)) {
            current = data
            return@repeat
        }
        if (hasKnowledgeDocumentFields(currentObject).not()) {
            val object_ = firstObjectField(currentObject, *PAYLOAD_OBJECT_KEYS)
            if (object_ != null) {
                current = object_
                return@repeat
            }
        }
        return current
    }
    return current
}

/**
 * A non-zero error_code always throws. A non-zero "code" throws only on an envelope-shaped object,
 * so a document with its own code field passes. "success": false throws too. The message falls
 * back to "request failed" with the number.
 */
private fun validateEnvelope(obj: JsonObject) {
    obj.longField("error_code", "errorCode")?.takeIf { it != 0L }?.let { errorCode ->
        throw IllegalStateException(
            firstNonBlank(stringField(obj, "error_message", "message"), "request failed ($errorCode)"),
        )
    }
    obj.longField("code")?.takeIf { it != 0L }?.let { code ->
        if (looksLikeEnvelope(obj)) {
            throw IllegalStateException(
                firstNonBlank(stringField(obj, "message", "error_message"), "request failed ($code)"),
            )
        }
    }
    boolField(obj, "success")?.let { success ->
        if (!success) {
            throw IllegalStateException(firstNonBlank(stringField(obj, "message", "error_message"), "request failed"))
        }
    }
}

/**
 * An object counts as an envelope only when it has "data" together with at least one status or
 * message field.
 */
private fun looksLikeEnvelope(obj: JsonObject): Boolean {
    return obj.has("data") &&
        (
            obj.has("error_code") ||
                obj.has("errorCode") ||
                obj.has("success") ||
                obj.has("code") ||
                obj.has("message") ||
                obj.has("error_message")
            )
}

/**
 * True for an object with any typical document key (name, is_dir, file_type, parent id, URLs) or
 * with an array under a child key.
 */
private fun hasKnowledgeDocumentFields(obj: JsonObject): Boolean {
    if (hasAny(obj, "", "name", "is_dir", "isDir", "file_type", "fileType", "parent_id", "parentId", "download_url", "downloadUrl", "preview_url", "previewUrl")) {
        return true
    }
    return PAYLOAD_ARRAY_KEYS.any { key -> obj.get(key)?.isJsonArray == true }
}

/**
 * Steps once into a wrapper object, then reads each field from the first non-blank alias. isDir is
 * true only for an explicit truthy value, and a missing size becomes 0. Children are converted
 * recursively and non-object entries are skipped.
 */
internal fun JsonObject.toKnowledgeDocument(): KnowledgeDocument {
    val document = firstObjectField(this, *PAYLOAD_OBJECT_KEYS) ?: this
    val children = document.firstArrayField(*PAYLOAD_ARRAY_KEYS)
    return KnowledgeDocument(
        id = document.longField("") ?: 0L,
        groupId = stringField(document, "group_id", "groupId"),
        name = stringField(document, "name", "file_name", "fileName", "title"),
        isDir = boolField(document, "is_dir", "isDir", "is_directory", "isDirectory", "dir", "directory", "folder") == true,
        fileType = stringField(document, "file_type", "fileType", "mime_type", "mimeType", "content_type", "contentType", "type"),
        fileSize = document.longField(
            "file_size",
            "fileSize",
            "file_size_bytes",
            "fileSizeBytes",
            "size_bytes",
            "sizeBytes",
            "content_length",
            "contentLength",
            "size",
            "bytes",
        ) ?: 0L,
        previewUrl = stringField(document, "preview_url", "previewUrl", "preview", "url"),
        downloadUrl = stringField(document, "download_url", "downloadUrl", "download", "file_url", "fileUrl"),
        createdAt = stringField(document, "created_at", "createdAt", "create_time", "createTime"),
        updatedAt = stringField(document, "updated_at", "updatedAt", "update_time", "updateTime"),
        children = children.mapNotNull { item -> item.asJsonObjectOrNull()?.toKnowledgeDocument() },
    )
}

/**
 * A positive id is the key. Otherwise the trimmed, lower-cased name is used, so " Notes.md " gives
 * "name:notes.md" and two id-less files with that name merge.
 */
internal fun KnowledgeDocument.knowledgeMergeKey(): String =
    if (id > 0L) {
        "$id"
    } else {
        "name:${name.trim().lowercase()}"
    }

/**
 * Searches the descendants at any depth but not the receiver itself.
 */
internal fun KnowledgeDocument.containsKnowledgeDocument(target: KnowledgeDocument): Boolean {
    val targetKey = target.knowledgeMergeKey()
    return children.any { child ->
        child.knowledgeMergeKey() == targetKey || child.containsKnowledgeDocument(target)
    }
}

/**
 * Each tree becomes one root with id "personal:<id>" or "group:<id>". Roots are sorted by
 * lower-cased name. Files are merged by logical path and sorted newest first by update time,
 * falling back to creation time.
 */
internal fun buildUnifiedArtifactSpace(trees: List<KnowledgeDocument>): UnifiedArtifactSpaceResult {
    val roots = mutableListOf<UnifiedArtifactRoot>()
    val files = mutableListOf<UnifiedArtifactFile>()

    trees.forEach { tree ->
        val sourceId = tree.groupId.ifBlank { "default" }
        val isPersonal = sourceId == "default"
        val rootId = if (isPersonal) "personal:$sourceId" else "group:$sourceId"
        val rootName = if (isPersonal) {
            resolvePersonalRootName(tree)
        } else {
            // A group root with no usable name is named after the tree's group id.
            resolveGroupRootName(tree, tree.groupId.ifBlank { "" })
        }
        val root = UnifiedArtifactRoot(
            id = rootId,
            name = rootName,
            kind = if (isPersonal) UnifiedArtifactRootKind.PERSONAL else UnifiedArtifactRootKind.GROUP,
            sourceId = sourceId,
        )
        roots += root
        walkUnifiedArtifacts(
            files = files,
            tree = tree,
            root = root,
            section = UnifiedArtifactSectionKind.RAW,
            categories = emptyList(),
            path = emptyList(),
        )
    }

    return UnifiedArtifactSpaceResult(
        roots = roots.sortedBy { it.name.lowercase() },
        files = files
            .mergeUnifiedFilesByName()
            .sortedByDescending { file ->
                parseEpochMillis(file.updatedAt.ifBlank { file.createdAt })
            },
    )
}

/**
 * Walks the tree depth-first and collects one file per leaf. A node with a blank name is skipped
 * together with its whole subtree.
 */
private fun walkUnifiedArtifacts(
    files: MutableList<UnifiedArtifactFile>,
    tree: KnowledgeDocument,
    root: UnifiedArtifactRoot,
    section: UnifiedArtifactSectionKind,
    categories: List<String>,
    path: List<String>,
) {
    tree.children.forEach { node ->
        val nodeName = node.name.trim()
        if (nodeName.isBlank()) return@forEach

        if (node.isDir) {
            // A raw or wiki directory switches the section for everything below it. Any other
            // directory keeps the section it inherited.
            val nextSection = when {
                nodeName.equals("raw", ignoreCase = true) -> UnifiedArtifactSectionKind.RAW
                nodeName.equals("wiki", ignoreCase = true) -> UnifiedArtifactSectionKind.WIKI
                else -> section
            }
            val isSectionNode = nodeName.equals("raw", ignoreCase = true) || nodeName.equals("wiki", ignoreCase = true)
            // A section directory adds no category and drops a lone category equal to the root
            // name. For example, under root "Reports", the path Reports/wiki/a.md gives section
            // WIKI with no categories.
            val nextCategories = if (isSectionNode) {
                dropRootCategory(categories, root)
            } else {
                categories + nodeName
            }
            walkUnifiedArtifacts(
                files = files,
                tree = node,
                root = root,
                section = nextSection,
                categories = nextCategories,
                path = path + nodeName,
            )
            return@forEach
        }

        // Leaves without a group id take the root's source id. The file id
        // "knowledge:<group>:<id>" keeps files from different groups apart.
        val nodeGroupId = node.groupId.ifBlank { root.sourceId.ifBlank { "default" } }
        files += UnifiedArtifactFile(
            id = "knowledge:${nodeGroupId}:${node.id}",
            name = nodeName,
            type = normalizeArtifactTypeFromKnowledge(node.fileType, nodeName),
            fileUrl = resolveKnowledgeFileUrl(node, nodeGroupId),
            fileSizeBytes = node.fileSize,
            mimeType = node.fileType,
            createdAt = node.createdAt,
            updatedAt = node.updatedAt.ifBlank { node.createdAt },
            rootId = root.id,
            rootName = root.name,
            rootKind = root.kind,
            section = section,
            categories = if (categories.isNotEmpty()) categories else listOf(""),
            groupId = nodeGroupId,
            knowledgeId = node.id,
        )
    }
}

/**
 * Prefers the first named child directory that is not a container, then the tree's own name when
 * it is not generic, then the constant.
 */
private fun resolvePersonalRootName(tree: KnowledgeDocument): String {
    val firstArtifactDirectory = tree.children.firstOrNull { child ->
        child.isDir && child.name.trim().isNotBlank() && !isArtifactContainerName(child.name.trim())
    }?.name?.trim().orEmpty()
    val selectedName = firstArtifactDirectory.ifBlank {
        tree.name.trim().takeUnless(::isGenericRootName).orEmpty()
    }
    return selectedName.ifBlank { PERSONAL_ROOT_NAME }
}

/**
 * The tree's name is used unless it is generic, personal or a container name; otherwise the
 * fallback is used.
 */
private fun resolveGroupRootName(tree: KnowledgeDocument, fallback: String): String {
    val treeName = tree.name.trim().takeUnless { isGenericRootName(it) || isPersonalRootName(it) || isArtifactContainerName(it) }
    return treeName?.takeIf { it.isNotBlank() } ?: fallback
}

/**
 * Blank, "root", "default", "raw" and "wiki" (any case) are treated as placeholder names and never
 * shown as root names.
 */
private fun isGenericRootName(name: String): Boolean {
    return name.isBlank() ||
        name.equals("root", ignoreCase = true) ||
        name.equals("default", ignoreCase = true) ||
        name.equals("raw", ignoreCase = true) ||
        name.equals("wiki", ignoreCase = true)
}

private fun isPersonalRootName(name: String): Boolean {
    return name.equals("", ignoreCase = true)
}

private fun isArtifactContainerName(name: String): Boolean {
    return name.equals("", ignoreCase = true) ||
        name.equals("", ignoreCase = true) ||
        name.equals("raw", ignoreCase = true) ||
        name.equals("wiki", ignoreCase = true)
}

/**
 * Only a single category equal to the root name is dropped. ["Reports"] under root "Reports"
 * becomes empty, while ["Reports", "Q1"] is kept.
 */
private fun dropRootCategory(categories: List<String>, root: UnifiedArtifactRoot): List<String> {
    val rootName = root.name.trim()
    if (rootName.isBlank()) return categories
    return if (categories.size == 1 && categories.first().trim().equals(rootName, ignoreCase = true)) {
        emptyList()
    } else {
        categories
    }
}

/**
 * The key combines root, section, lower-cased categories and lower-cased name. When a key repeats,
 * the file with the later or equal timestamp wins but keeps the first file's position. For
 * example, updatedAt 100 then 200 keeps the 200 file.
 */
private fun List<UnifiedArtifactFile>.mergeUnifiedFilesByName(): List<UnifiedArtifactFile> {
    val mergedByLogicalPath = linkedMapOf<String, UnifiedArtifactFile>()
    forEach { file ->
        val key = listOf(
            file.rootId,
            file.section.name,
            file.categories.joinToString("/") { it.trim().lowercase() },
            file.name.trim().lowercase(),
        ).joinToString("|")
        val existing = mergedByLogicalPath[key]
        if (existing == null) {
            mergedByLogicalPath[key] = file
            return@forEach
        }
        val existingUpdatedAt = parseEpochMillis(existing.updatedAt.ifBlank { existing.createdAt })
        val currentUpdatedAt = parseEpochMillis(file.updatedAt.ifBlank { file.createdAt })
        if (currentUpdatedAt >= existingUpdatedAt) {
            mergedByLogicalPath[key] = file
        }
    }
    return mergedByLogicalPath.values.toList()
}

private fun buildKnowledgeContentUrl(groupId: String, id: Long): String {
    return "${AppConfig.teamArtifactsBaseUrl}api/v1/knowledge/documents/content?group_id=$groupId$id"
}

/**
 * The preview URL is preferred over the download URL. With neither present, the backend's content
 * endpoint for this document is used.
 */
private fun resolveKnowledgeFileUrl(doc: KnowledgeDocument, groupId: String): String {
    val resolvedUrl = normalizeBackendUrl(firstNonBlank(doc.previewUrl, doc.downloadUrl))
    return resolvedUrl.ifBlank { buildKnowledgeContentUrl(groupId, doc.id) }
}

/**
 * Absolute http(s) URLs are returned unchanged, and protocol-relative "//host/..." values get
 * "https:". Anything else is treated as a path relative to the artifacts base URL.
 */
private fun normalizeBackendUrl(url: String): String {
    val value = url.trim()
    if (value.isBlank()) return ""
    if (value.startsWith("http://", ignoreCase = true) || value.startsWith("https://", ignoreCase = true)) {
        return value
    }
    if (value.startsWith("//")) {
        return "https:$value"
    }
    return "${AppConfig.teamArtifactsBaseUrl.trimEnd(*charArrayOf())}/${value.trimStart(*charArrayOf())}"
}

/**
 * Checks the content type together with the extension, in a fixed order of markdown, image, video,
 * slides and archive. Anything unmatched becomes LINK. For example, type "image/png" gives IMAGE
 * even when the name has no extension.
 */
private fun normalizeArtifactTypeFromKnowledge(fileType: String, name: String): TeamArtifactType {
    val contentType = fileType.trim().lowercase()
    val extension = name.substringAfterLast('.', "").lowercase()
    return when {
        contentType.contains("markdown") || extension == "" || extension == "markdown" -> TeamArtifactType.MARKDOWN
        contentType.startsWith("image/") || extension in setOf("png", "jpg", "jpeg", "gif", "", "svg") -> TeamArtifactType.IMAGE
        contentType.startsWith("video/") || extension in setOf("", "", "", "", "") -> TeamArtifactType.VIDEO
        contentType.contains("") || extension in setOf("", "") -> TeamArtifactType.PPT
        extension in setOf("", "", "", "", "", "") -> TeamArtifactType.ARCHIVE
        else -> TeamArtifactType.LINK
    }
}

/**
 * Builds one card from a deliverable object. The URL comes from the preview/download fields, then
 * from the link fields. The timestamp defaults to now, and size and time are rendered as labels
 * relative to the current clock.
 */
internal fun JsonObject.toTeamArtifact(): TeamArtifact {
    val nowMillis = System.currentTimeMillis()
    val url = firstNonBlank(
        stringField(this, "url", "previewUrl", "preview_url", "downloadUrl", "download_url"),
        stringField(this, "link", "link_url", "linkUrl"),
    )
    val name = pickArtifactFileName(raw = this, fallbackUrl = url)
    val mimeType = stringField(this, "mime", "contentType", "content_type")
    val createdAtRaw = firstNonBlank(
        stringField(this, "createdAt", "created_at"),
        Instant.now().toString(),
    )
    val createdAtMs = parseEpochMillis(createdAtRaw)
    val expireAtMs = parseEpochMillis(
        firstNonBlank(stringField(this, "expiresAt", "expireAt", "expires_at", "expire_at")),
    )
    // Either an archived flag or status "archived" (any case) marks the artifact as archived.
    val isArchived = boolField(this, "isArchived", "is_archived") == true ||
        stringField(this, "status").lowercase() == "archived"
    val sizeBytes = longField(
        "fileSize",
        "file_size",
        "fileSizeBytes",
        "file_size_bytes",
        "sizeBytes",
        "size_bytes",
        "contentLength",
        "content_length",
        "bytes",
        "size",
    ) ?: 0L
    val type = normalizeArtifactType(
        rawType = stringField(this, "type"),
        mimeType = mimeType,
        fileName = name,
    )
    // Without an explicit id, the id is a hex hash of name, URL and creation time. An item with no
    // creation time hashes the current time, so its id changes between loads.
    val rawId = firstNonBlank(
        stringField(this, "", "uuid", "artifactId", "artifact_id"),
        "artifact_${(name + url + createdAtRaw).hashCode().toUInt().toString(16)}",
    )
    // Only LINK artifacts expose an external URL, preferring the link fields over the file URL.
    val externalUrl = if (type == TeamArtifactType.LINK) {
        firstNonBlank(stringField(this, "link", "link_url", "linkUrl"), url)
    } else {
        ""
    }
    return TeamArtifact(
        id = rawId,
        name = name,
        type = type,
        sizeLabel = formatFileSizeLabel(sizeBytes),
        generatedAtLabel = formatRelativeTimeLabel(createdAtMs, nowMillis),
        expiresInDays = computeRemainingDays(expireAtMs, nowMillis),
        isArchived = isArchived,
        linkUrl = externalUrl,
        fileUrl = url,
        fileSizeBytes = sizeBytes.coerceAtLeast(0L),
        mimeType = mimeType,
        createdAt = createdAtRaw,
    )
}

/**
 * An explicit type word decides first. Next comes the MIME type, where HTML and XHTML also count
 * as MARKDOWN, and then the file extension. For example, a blank type with "video/mp4" gives
 * VIDEO.
 */
private fun normalizeArtifactType(rawType: String, mimeType: String, fileName: String): TeamArtifactType {
    val lowerRawType = rawType.trim().lowercase()
    return when (lowerRawType) {
        "slides", "ppt", "pptx" -> TeamArtifactType.PPT
        "package", "code_package", "archive", "zip", "code" -> TeamArtifactType.ARCHIVE
        "article", "md", "markdown" -> TeamArtifactType.MARKDOWN
        "url", "web", "link" -> TeamArtifactType.LINK
        "image" -> TeamArtifactType.IMAGE
        "video" -> TeamArtifactType.VIDEO
        else -> {
            val mime = mimeType.trim().lowercase()
            if (mime.startsWith("image/")) return TeamArtifactType.IMAGE
            if (mime.startsWith("video/")) return TeamArtifactType.VIDEO
            if (mime.contains("markdown")) return TeamArtifactType.MARKDOWN
            if (mime == "text/html" || mime == "application/xhtml+xml") return TeamArtifactType.MARKDOWN
            val extension = fileName.substringAfterLast('.', "").trim().lowercase()
            when {
                extension in setOf("", "", "", "") -> TeamArtifactType.MARKDOWN
                extension in setOf("png", "jpg", "jpeg", "gif", "", "bmp", "svg") -> TeamArtifactType.IMAGE
                extension in setOf("", "", "", "", "", "") -> TeamArtifactType.VIDEO
                extension in setOf("", "") -> TeamArtifactType.PPT
                extension in setOf("", "", "", "", "", "", "", "") -> TeamArtifactType.ARCHIVE
                else -> TeamArtifactType.LINK
            }
        }
    }
}

/**
 * Uses fileName or file_name when present. Otherwise it takes the decoded last path segment of the
 * URL, so ".../x/My%20Deck.pptx?v=1" gives "My Deck.pptx". A malformed or blank URL ends in
 * "artifact".
 */
private fun pickArtifactFileName(raw: JsonObject, fallbackUrl: String): String {
    // Prefer explicit field
    firstNonBlank(
        stringField(raw, "fileName", "file_name"),
    ).takeIf { it.isNotBlank() }?.let { return it }

    // Try parse from url path
    val fromUrl = runCatching {
        val path = URL(fallbackUrl).path.orEmpty()
        val decoded = URLDecoder.decode(path, "UTF-8")
        decoded.substringAfterLast('/', "").trim()
    }.getOrNull().orEmpty()
    return fromUrl.ifBlank { "artifact" }
}

/**
 * Non-positive sizes show "--". The value is divided by 1024 until it drops below 1024 or the last
 * unit is reached. Values of 10 or more, and whole values, are rounded to an integer: 20480 bytes
 * divides once to 20.0 and prints as 20 with the second unit.
 */
private fun formatFileSizeLabel(sizeBytes: Long): String {
    if (sizeBytes <= 0L) return "--"
    val units = listOf("", "", "", "", "")
    var i = 0
    var value = sizeBytes.toDouble()
    while (value >= 1024.0 && i < units.lastIndex) {
        value /= 1024.0
        i += 1
    }
    val rounded = if (value >= 10.0 || value % 1.0 == 0.0) {
        value.roundToLong().toString()
    } else {
        String.format(Locale.US, "", value)
    }
    return "$rounded ${units[i]}"
}

private fun formatRelativeTimeLabel(timestampMs: Long, nowMs: Long): String {
    // A zero timestamp (missing or unparsable) reads as "just now", and future times are clamped
    // to a zero difference.
    if (timestampMs <= 0L) return L10n.text(R.string.common_time_just_now)
    val diff = (nowMs - timestampMs).coerceAtLeast(0L)
    val minuteMs = 60_000L
    val hourMs = 60 * minuteMs
    val dayMs = 24 * hourMs

    // For example, 90 minutes shows 1 hour ago and 36 hours shows yesterday. At 45 days the label
    // becomes the calendar date in the device's time zone.
    return when {
        diff < minuteMs -> L10n.text(R.string.common_time_just_now)
        diff < hourMs -> L10n.text(R.string.common_time_minutes_ago_format, (diff / minuteMs).coerceAtLeast(1L))
        diff < dayMs -> L10n.text(R.string.common_time_hours_ago_format, (diff / hourMs).coerceAtLeast(1L))
        diff < 2 * dayMs -> L10n.text(R.string.common_time_yesterday)
        diff < 30 * dayMs -> L10n.text(R.string.common_time_days_ago_format, (diff / dayMs).coerceAtLeast(1L))
        else -> {
            Instant.ofEpochMilli(timestampMs)
                .atZone(ZoneId.systemDefault())
                .format(DateTimeFormatter.ofPattern("yyyy-MM-dd"))
        }
    }
}

/**
 * Returns null without an expiry and 0 once it has passed. Otherwise the days are rounded up with
 * a minimum of 1, so 25 hours left gives 2.
 */
private fun computeRemainingDays(expireTimestampMs: Long, nowMs: Long): Int? {
    if (expireTimestampMs <= 0L) return null
    if (expireTimestampMs <= nowMs) return 0
    val diff = expireTimestampMs - nowMs
    val days = ((diff + 86_400_000L - 1L) / 86_400_000L).toInt()
    return days.coerceAtLeast(1)
}

/**
 * Returns 0 for blank or unparsable input, which callers use as "unknown" and sort last.
 */
internal fun parseEpochMillis(raw: String): Long {
    val value = raw.trim()
    if (value.isBlank()) return 0L

    // epoch seconds / millis
    value.toLongOrNull()?.let { longValue ->
        return when {
            // Numbers of 10^10 or more are taken as milliseconds, and smaller positive numbers as
            // seconds, so 1000 becomes 1,000,000 ms.
            longValue >= 10_000_000_000L -> longValue
            longValue > 0L -> longValue * 1_000L
            else -> 0L
        }
    }

    // ISO-8601
    runCatching { return Instant.parse(value).toEpochMilli() }

    // fallback patterns
    val patterns = listOf(
        "yyyy-MM-dd HH:mm:ss",
        "yyyy-MM-dd'T'HH:mm:ss",
        "",
        "yyyy-MM-dd",
    )
    // Each pattern is tried in order and the first successful parse returns from the whole
    // function. Local times are placed in the device's default zone, and a bare date maps to the
    // start of that day.
    patterns.forEach { pattern ->
        runCatching {
            val formatter = DateTimeFormatter.ofPattern(pattern)
            return if (pattern == "yyyy-MM-dd") {
                LocalDate.parse(value, formatter)
                    .atStartOfDay(ZoneId.systemDefault())
                    .toInstant()
                    .toEpochMilli()
            } else {
                LocalDateTime.parse(value, formatter)
                    .atZone(ZoneId.systemDefault())
                    .toInstant()
                    .toEpochMilli()
            }
        }
    }
    return 0L
}

internal fun JsonElement.asJsonObjectOrNull(): JsonObject? {
    return if (isJsonObject) asJsonObject else null
}

private fun JsonElement.asJsonArrayOrNull(): JsonArray? {
    return if (isJsonArray) asJsonArray else null
}

/**
 * Copies the elements into a Kotlin list so the standard collection operators apply.
 */
private fun JsonArray.toList(): List<JsonElement> {
    return List(size()) { index -> this[index] }
}

/**
 * Keys whose value is not an array are skipped. With no match, a fresh empty array is returned, so
 * callers never see null.
 */
internal fun JsonObject.firstArrayField(vararg keys: String): JsonArray {
    keys.forEach { key ->
        get(key)?.asJsonArrayOrNull()?.let { return it }
    }
    return JsonArray()
}

/**
 * Returns the first key whose value is a JSON object, skipping values of other types.
 */
private fun firstObjectField(obj: JsonObject, vararg keys: String): JsonObject? {
    keys.forEach { key ->
        val value = obj.get(key)
        if (value != null && value.isJsonObject) {
            return value.asJsonObject
        }
    }
    return null
}

private fun hasAny(obj: JsonObject, vararg keys: String): Boolean {
    return keys.any { key -> obj.has(key) }
}

/**
 * Returns the first non-blank primitive, trimmed. Numbers and booleans come back as text (42 gives
 * "42"), while objects, arrays and JSON null are skipped.
 */
private fun stringField(obj: JsonObject, vararg keys: String): String {
    keys.forEach { key ->
        val value = obj.get(key)
        if (value != null && !value.isJsonNull && value.isJsonPrimitive) {
            val text = value.asString.trim()
            if (text.isNotBlank()) return text
        }
    }
    return ""
}

/**
 * The first key holding a usable primitive decides the result. A non-numeric string returns null
 * without trying later keys, so {"total":"abc","count":5} yields null.
 */
internal fun JsonObject.longField(vararg keys: String): Long? {
    keys.forEach { key ->
        val value = get(key)
        if (value != null && !value.isJsonNull && value.isJsonPrimitive) {
            val primitive = value.asJsonPrimitive
            if (primitive.isNumber) {
                return runCatching { primitive.asLong }.getOrNull()
            }
            if (primitive.isString) {
                val text = primitive.asString.trim()
                if (text.isNotBlank()) {
                    return text.toLongOrNull()
                }
            }
        }
    }
    return null
}

/**
 * Accepts JSON booleans, the strings true/1/yes and false/0, and numbers, where non-zero means
 * true. An unrecognised string moves on to the next key.
 */
private fun boolField(obj: JsonObject, vararg keys: String): Boolean? {
    keys.forEach { key ->
        val value = obj.get(key)
        if (value != null && !value.isJsonNull && value.isJsonPrimitive) {
            val primitive = value.asJsonPrimitive
            if (primitive.isBoolean) return primitive.asBoolean
            if (primitive.isString) {
                when (primitive.asString.trim().lowercase()) {
                    "true", "1", "yes" -> return true
                    "false", "0" -> return false
                }
            }
            if (primitive.isNumber) {
                return primitive.asInt != 0
            }
        }
    }
    return null
}

/**
 * Returns the first non-blank value exactly as given, untrimmed, or an empty string when all are
 * blank.
 */
private fun firstNonBlank(vararg values: String): String {
    values.forEach { value ->
        if (value.isNotBlank()) return value
    }
    return ""
}
