package com.peldavo.claw.pages.chat.viewmodel

import com.peldavo.claw.common.base.BaseViewModel
import com.peldavo.claw.common.network.im.IMClient
import com.peldavo.claw.pages.chat.model.FileMeta
import com.peldavo.claw.pages.teamartifacts.model.TeamArtifact
import com.peldavo.claw.pages.teamartifacts.model.UnifiedArtifactFile
import java.net.HttpURLConnection
import java.net.URL

class ChatViewModel : BaseViewModel() {

    private companion object

    // Tries artifact metadata (for preview URLs), then the remote size, then the IM message,
    // and finally the artifact resolver again before giving up with an empty size.
    internal suspend fun resolveMissingFileMeta(
        target: PendingFileSizeHydration,
        artifactResolver: MissingFileArtifactResolver,
    ): FileMeta? {
        var artifactMeta: FileMeta? = null
        if (shouldPreferArtifactMetadata(target.fileUrl)) {
            artifactMeta = artifactResolver.resolve(target)
            if (artifactMeta != null && artifactMeta.fileSize > 0L) {
                return artifactMeta
            }
        }

        val remoteSize = if (isRemoteHttpUrl(target.fileUrl)) {
            resolveRemoteFileSize(target.fileUrl)
        } else {
            0L
        }
        if (remoteSize > 0L) {
            return FileMeta(fileSize = remoteSize, fileUrl = target.fileUrl)
        }

        val messageMeta = runCatching {
            IMClient.resolveFileMessageMeta(target.messageId)
        }.getOrNull()
        if (messageMeta != null && messageMeta.fileSize > 0L) {
            return messageMeta
        }

        val fallbackArtifactMeta = artifactMeta ?: artifactResolver.resolve(target)
        if (fallbackArtifactMeta != null && fallbackArtifactMeta.fileSize > 0L) {
            return fallbackArtifactMeta
        }

        return messageMeta ?: FileMeta(fileUrl = target.fileUrl)
    }

    private fun shouldPreferArtifactMetadata(url: String): Boolean =
        url.trim().lowercase().contains("/api/v1/documents/preview/")

    private fun List<TeamArtifact>.findMatchingArtifact(
        target: PendingFileSizeHydration,
    ): TeamArtifact? {
        val sizedArtifacts = filter { it.fileSizeBytes > 0L }
        if (sizedArtifacts.isEmpty()) return null

        val targetUrl = normalizeFileLookupUrl(target.fileUrl)
        if (targetUrl.isNotBlank()) {
            sizedArtifacts.firstOrNull { artifact ->
                artifact.lookupUrls().any { candidate ->
                    normalizeFileLookupUrl(candidate) == targetUrl
                }
            }?.let { return it }
        }

        val targetToken = extractFileLookupToken(target.fileUrl)
        if (targetToken.isNotBlank()) {
            sizedArtifacts.firstOrNull { artifact ->
                artifact.lookupTokens().any { candidate ->
                    candidate.equals(targetToken, ignoreCase = true)
                }
            }?.let { return it }
        }

        val targetName = target.fileName.trim()
        if (targetName.isBlank()) return null
        return sizedArtifacts
            .filter { it.name.trim().equals(targetName, ignoreCase = true) }
            .singleOrNull()
    }

    private fun List<UnifiedArtifactFile>.findMatchingUnifiedArtifactFile(
        target: PendingFileSizeHydration,
    ): UnifiedArtifactFile? {
        val sizedFiles = filter { it.fileSizeBytes > 0L }
        if (sizedFiles.isEmpty()) return null

        val targetUrl = normalizeFileLookupUrl(target.fileUrl)
        if (targetUrl.isNotBlank()) {
            sizedFiles.firstOrNull { file ->
                normalizeFileLookupUrl(file.fileUrl) == targetUrl
            }?.let { return it }
        }

        val targetToken = extractFileLookupToken(target.fileUrl)
        if (targetToken.isNotBlank()) {
            sizedFiles.firstOrNull { file ->
                file.lookupTokens().any { candidate -> candidate.equals(targetToken, ignoreCase = true) }
            }?.let { return it }
        }

        val targetName = target.fileName.trim()
        if (targetName.isBlank()) return null
        return sizedFiles
            .filter { it.name.trim().equals(targetName, ignoreCase = true) }
            .singleOrNull()
    }

    private fun TeamArtifact.lookupUrls(): List<String> =
        listOf(fileUrl, linkUrl)
            .map { it.trim() }
            .filter { it.isNotBlank() }

    private fun TeamArtifact.lookupTokens(): List<String> =
        listOf(id)
            .plus(lookupUrls().map { extractFileLookupToken(it) })
            .map { it.trim() }
            .filter { it.isNotBlank() }

    private fun UnifiedArtifactFile.lookupTokens(): List<String> =
        listOf(id, knowledgeId.takeIf { it > 0L }?.toString().orEmpty(), extractFileLookupToken(fileUrl))
            .map { it.trim() }
            .filter { it.isNotBlank() }

    private fun normalizeFileLookupUrl(url: String): String =
        url.trim().trimEnd('/')

    private fun extractFileLookupToken(url: String): String {
        val trimmed = url.trim()
        if (trimmed.isBlank()) return ""
        val parsed = runCatching { java.net.URL(trimmed) }.getOrNull()
        val queryToken = parsed?.query
            ?.split('&')
            ?.firstNotNullOfOrNull { part ->
                val key = part.substringBefore('=').trim()
                val value = part.substringAfter('=', "").trim()
                value.takeIf {
                    it.isNotBlank() &&
                        key in setOf("", "document_id", "documentId", "doc_id", "docId", "uuid")
                }
            }
        if (!queryToken.isNullOrBlank()) return queryToken

        val segments = parsed?.path
            ?.split('/')
            ?.map { it.trim() }
            ?.filter { it.isNotBlank() }
            .orEmpty()
        if (segments.isEmpty()) return ""
        val previewIndex = segments.indexOfLast { it.equals("preview", ignoreCase = true) }
        if (previewIndex in 0 until segments.lastIndex) {
            return segments[previewIndex + 1]
        }
        return segments.last()
    }

    private fun resolveRemoteFileSize(
        url: String,
        timeoutMs: Int = 1_200,
    ): Long {
        val cleanUrl = url.trim()
        if (!isRemoteHttpUrl(cleanUrl)) return 0L

        val headSize = resolveRemoteFileSizeByRequest(
            url = cleanUrl,
            method = "HEAD",
            timeoutMs = timeoutMs,
            rangeRequest = false,
        )
        if (headSize > 0L) return headSize

        return resolveRemoteFileSizeByRequest(
            url = cleanUrl,
            method = "GET",
            timeoutMs = timeoutMs,
            rangeRequest = true,
        )
    }

    private fun resolveRemoteFileSizeByRequest(
        url: String,
        method: String,
        timeoutMs: Int,
        rangeRequest: Boolean,
    ): Long = runCatching {
        val connection = URL(url).openConnection() as? HttpURLConnection ?: return 0L
        try {
            connection.instanceFollowRedirects = true
            connection.connectTimeout = timeoutMs
            connection.readTimeout = timeoutMs
            connection.requestMethod = method
            if (rangeRequest) {
                connection.setRequestProperty("Range", "bytes=0-0")
            }
            connection.connect()
            if (connection.responseCode !in 200..399) {
                return 0L
            }
            connection.resolveContentLength()
        } finally {
            connection.disconnect()
        }
    }.getOrDefault(0L).coerceAtLeast(0L)
}
