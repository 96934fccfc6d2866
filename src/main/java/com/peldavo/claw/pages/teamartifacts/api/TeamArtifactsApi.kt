package com.peldavo.claw.pages.teamartifacts.api

import com.peldavo.claw.common.base.BaseApi
import com.peldavo.claw.common.network.api.ApiConfig
import com.peldavo.claw.common.network.api.HttpClient
import com.peldavo.claw.pages.conversationlist.model.ConversationType
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

class TeamArtifactsApi : BaseApi() {
    companion object {
        private const val DEFAULT_KNOWLEDGE_GROUP_ID = "default"
    }

    private val backend by lazy {
        Retrofit.Builder()
            .baseUrl(ApiConfig.baseUrl)
            .client(HttpClient.instance)
            .addConverterFactory(GsonConverterFactory.create())
            .build()
            .create(DeliverablesBackendApi::class.java)
    }

    suspend fun listArtifacts(
        conversationId: String,
        conversationType: ConversationType,
        rawConversationId: String = "",
        page: Int = 1,
        pageSize: Int = 100,
    ): TeamArtifactListResult = call {
        val queries =
            buildDeliverablesQueries(conversationId, conversationType, rawConversationId, page, pageSize)
        if (queries.isEmpty()) return@call TeamArtifactListResult(emptyList(), 0)

        // Try each query in turn; the first non-empty result wins, otherwise the last successful one is returned.
        var lastResult = TeamArtifactListResult(emptyList(), 0)
        var hasSuccess = false
        var lastError: Throwable? = null
        for (query in queries) {
            val result = runCatching { fetchDeliverables(query) }
                .onFailure { lastError = it }
                .getOrNull() ?: continue
            hasSuccess = true
            lastResult = result
            // A zero total with no items counts as empty, so the next query is tried.
            if (result.items.isNotEmpty() || result.total > 0) return@call result
        }
        // This throws only when every query failed. One successful but empty response is returned
        // instead of any error.
        if (!hasSuccess) throw lastError ?: IllegalStateException("list deliverables failed")
        lastResult
    }

    private suspend fun fetchDeliverables(query: DeliverablesQuery): TeamArtifactListResult {
        val response = backend.listDeliverables(
            DeliverablesListRequest(
                sourceType = query.sourceType.value,
                sourceId = query.sourceId,
                clawId = query.lobsterId,
                page = query.page,
                pageSize = query.pageSize,
            ),
        )
        val payload = resolvePayloadObject(response)
        val items = firstArrayField(payload, "items", "list", "rows", "records", "deliverables")
            .mapNotNull { it.asJsonObjectOrNull() }
            .map { it.toTeamArtifact() }
            .sortedByDescending { parseEpochMillis(it.createdAt) }
        val total = longField(payload, "total", "count")?.toInt() ?: items.size
        // The total is never below the number of items returned. For example, a payload with total
        // 0 and 3 items reports 3.
        return TeamArtifactListResult(items, total.coerceAtLeast(items.size))
    }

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
        val groups = when (conversationType) {
            ConversationType.LOBSTER -> listOf(
                fetchHydratedKnowledgeTree(DEFAULT_KNOWLEDGE_GROUP_ID)
                    .withFallbackGroupId(DEFAULT_KNOWLEDGE_GROUP_ID),
            )

            ConversationType.GROUP -> {
                val groupId = normalizeGroupConversationId(conversationId, rawConversationId)
                // For group conversations, a blank or default id yields no groups. The default
                // tree is only loaded for LOBSTER.
                if (groupId.isBlank() || groupId == DEFAULT_KNOWLEDGE_GROUP_ID) {
                    emptyList()
                } else {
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
        val normalizedGroupId = groupId.trim().ifBlank { DEFAULT_KNOWLEDGE_GROUP_ID }
        val treeResponse = backend.getKnowledgeTree(
            KnowledgeTreeRequest(groupId = normalizedGroupId),
        )
        val tree = resolvePayloadObject(treeResponse)
            .toKnowledgeDocument()
            .withFallbackGroupId(normalizedGroupId)
        val requestedGroupTree = if (normalizedGroupId == DEFAULT_KNOWLEDGE_GROUP_ID) {
            tree
        } else {
            tree.toRequestedGroupTree(normalizedGroupId, groupName)
        }
        val directoryDocumentCache = mutableMapOf<String, List<KnowledgeDocument>>()
        val hydratedTree = hydrateKnowledgeDirectory(
            document = requestedGroupTree,
            groupId = normalizedGroupId,
            visitedDirectoryIds = emptySet(),
            directoryDocumentCache = directoryDocumentCache,
        )
        // Hydration merges in documents fetched per directory, so the requested-group shape is
        // applied again to the merged tree.
        return if (normalizedGroupId == DEFAULT_KNOWLEDGE_GROUP_ID) {
            hydratedTree
        } else {
            hydratedTree.toRequestedGroupTree(normalizedGroupId, groupName)
        }
    }

    private suspend fun hydrateKnowledgeDirectory(
        document: KnowledgeDocument,
        groupId: String,
        visitedDirectoryIds: Set<Long>,
        directoryDocumentCache: MutableMap<String, List<KnowledgeDocument>>,
    ): KnowledgeDocument {
        val directoryId = document.id.takeIf { it > 0L }
        if (directoryId != null) {
            // Already visited: cut the cycle and drop the children.
            if (visitedDirectoryIds.contains(directoryId)) {
                return document.copy(children = emptyList())
            }
        }
        // The visited set follows only the current path. A directory reached through two parents
        // is hydrated twice, but the cache avoids a second fetch.
        val nextVisitedDirectoryIds = directoryId?.let { visitedDirectoryIds.plus(it) } ?: visitedDirectoryIds
        // Directories without a positive id share the key suffix 0, for example "team1:0". So all
        // of them reuse the group's root listing.
        val documentsCacheKey = "$groupId:${directoryId ?: 0L}"
        val directoryDocuments = directoryDocumentCache.getOrPut(documentsCacheKey) {
            // A failed listing becomes an empty list and is stored in the cache, so it is not
            // retried during this hydration.
            runCatching {
                resolvePayloadArray(
                    backend.listKnowledgeDocuments(
                        KnowledgeListRequest(
                            groupId = groupId,
                            directoryId = directoryId,
                        ),
                    ),
                )
                    .mapNotNull { it.asJsonObjectOrNull()?.toKnowledgeDocument() }
                    .map { it.withFallbackGroupId(groupId) }
            }.getOrDefault(emptyList())
        }
            .filterNot { existing -> document.containsKnowledgeDocument(existing) }
        val existingDirectories = document.children.filter { it.isDir }
        val existingFiles = document.children.filterNot { it.isDir }
        val childDirectories = existingDirectories
            .associateBy { it.knowledgeMergeKey() }
            .toMutableMap()
        // Directories already in the tree win over fetched ones with the same merge key.
        directoryDocuments
            .filter { it.isDir }
            .forEach { directory ->
                childDirectories.putIfAbsent(directory.knowledgeMergeKey(), directory)
            }
        val childFiles = existingFiles
            .associateBy { it.knowledgeMergeKey() }
            .toMutableMap()
        // Fetched files replace existing ones with the same merge key, unlike directories.
        directoryDocuments
            .filterNot { it.isDir }
            .forEach { file -> childFiles[file.knowledgeMergeKey()] = file }
        // Directories come before files in the resulting children.
        val hydratedChildren = childDirectories.values.map { child ->
            hydrateKnowledgeDirectory(child, groupId, nextVisitedDirectoryIds, directoryDocumentCache)
        } + childFiles.values
        return document.copy(children = hydratedChildren)
    }
}
