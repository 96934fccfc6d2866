// Stand-in for the team artifacts server, which cannot be had here: a plain HTTP server on 127.0.0.1 answering the
// three requests TeamArtifactsApi makes, from the files of one folder:
//   POST api/v1/deliverables/list {source_type, source_id, lobster_id, page, page_size}: the files in
//     deliverables/<source_type>/<source_id>[/<lobster_id>] (one page of them, newest first, and the total);
//   POST api/v1/knowledge/documents/tree {group_id}: the folder knowledge/<group_id> as a document tree;
//   POST api/v1/knowledge/documents/list {group_id, parent_id}: the documents directly under one folder of that tree
//     (its root when parent_id is absent).
// Answers come in the {code, message, data} envelope; file URLs point at GET files/<path> on this server. Documents
// carry their id under the key TeamArtifactsApi reads it from (toKnowledgeDocument's longField), numbered in tree order.
package com.peldavo.claw.stubs

import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.net.URLConnection
import java.net.URLEncoder
import java.time.Instant

class TeamArtifactsStandInServer(private val root: File, port: Int) {
    private val server: HttpServer = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0).apply {
        createContext("/") { exchange -> try { handle(exchange) } finally { exchange.close() } }
    }
    private val baseUrl = "http://127.0.0.1:$port/"

    fun start(): TeamArtifactsStandInServer = apply { server.start() }

    fun stop() {
        server.stop(0)
    }

    private fun handle(exchange: HttpExchange) {
        val path = exchange.requestURI.path.trimStart('/')
        if (exchange.requestMethod == "GET" && path.startsWith("files/")) {
            val file = File(root, path.removePrefix("files/")).canonicalFile
            // A path that leaves the folder once made canonical (through ..), or that names no
            // regular file, gets 404.
            if (!file.isFile || !file.path.startsWith(root.canonicalPath)) return exchange.sendResponseHeaders(404, -1)
            exchange.sendResponseHeaders(200, file.length())
            exchange.responseBody.use { out -> file.inputStream().use { it.copyTo(out) } }
            return
        }
        val body = runCatching { JsonParser.parseString(exchange.requestBody.reader().readText()).asJsonObject }.getOrNull()
        if (exchange.requestMethod != "POST" || body == null) return exchange.sendResponseHeaders(400, -1)
        val data = when (path) {
            "api/v1/deliverables/list" -> deliverables(body)
            "api/v1/knowledge/documents/tree" -> knowledgeTree(body.text("group_id"))
            "api/v1/knowledge/documents/list" -> knowledgeList(body.text("group_id"), body.get("parent_id")?.takeUnless { it.isJsonNull }?.asLong)
            else -> return exchange.sendResponseHeaders(404, -1)
        }
        val envelope = JsonObject().apply {
            addProperty("code", 0)
            addProperty("message", "ok")
            add("data", data)
        }
        val bytes = Gson().toJson(envelope).toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
        exchange.sendResponseHeaders(200, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    private fun deliverables(request: JsonObject): JsonObject {
        val segments = listOf(request.text("source_type"), request.text("source_id"), request.text("lobster_id"))
        val folder = segments.filter { it.isNotBlank() }.fold(File(root, "deliverables")) { dir, name -> File(dir, name) }
        val files = folder.listFiles().orEmpty().filter { it.isFile }.sortedByDescending { it.lastModified() }
        // A missing page_size gives 100 and a missing page gives 1, and values under 1 become 1;
        // page 2 of size 10 skips the 10 newest files.
        val pageSize = request.get("page_size")?.asInt?.coerceAtLeast(1) ?: 100
        val page = request.get("page")?.asInt?.coerceAtLeast(1) ?: 1
        val items = JsonArray()
        files.drop((page - 1) * pageSize).take(pageSize).forEach { file ->
            items.add(JsonObject().apply {
                addProperty("artifact_id", relativePath(file))
                addProperty("file_name", file.name)
                addProperty("url", fileUrl(file))
                addProperty("file_size", file.length())
                addProperty("content_type", contentType(file.name))
                addProperty("created_at", Instant.ofEpochMilli(file.lastModified()).toString())
            })
        }
        return JsonObject().apply {
            add("items", items)
            addProperty("total", files.size)
        }
    }

    private fun knowledgeTree(groupId: String): JsonObject {
        val folder = groupFolder(groupId)
        return document(folder, groupId, documentIds(folder), deep = true)
    }

    private fun knowledgeList(groupId: String, parentId: Long?): JsonObject {
        val folder = groupFolder(groupId)
        val ids = documentIds(folder)
        // A parent_id that matches no document, or that names a file, gives an empty list; with no
        // parent_id, id 1 (the group folder) is listed.
        val directory = ids.entries.firstOrNull { it.value == (parentId ?: 1L) }?.key?.takeIf { it.isDirectory }
        val items = JsonArray()
        directory?.sortedChildren()?.forEach { items.add(document(it, groupId, ids, deep = false)) }
        return JsonObject().apply { add("items", items) }
    }

    /** Every document of the group folder numbered in tree order, the folder itself being 1. */
    private fun documentIds(folder: File): Map<File, Long> {
        val ids = linkedMapOf<File, Long>()
        fun walk(file: File) {
            // Ids go depth-first over children sorted by name: a group folder holding a/x and b
            // numbers itself 1, a 2, x 3 and b 4.
            ids[file] = ids.size + 1L
            if (file.isDirectory) file.sortedChildren().forEach(::walk)
        }
        walk(folder)
        return ids
    }

    private fun document(file: File, groupId: String, ids: Map<File, Long>, deep: Boolean): JsonObject = JsonObject().apply {
        addProperty("", ids.getValue(file))
        addProperty("group_id", groupId)
        addProperty("name", if (file == groupFolder(groupId)) groupId else file.name)
        addProperty("is_dir", !file.isFile)
        addProperty("created_at", Instant.ofEpochMilli(file.lastModified()).toString())
        addProperty("updated_at", Instant.ofEpochMilli(file.lastModified()).toString())
        if (file.isFile) {
            addProperty("file_type", contentType(file.name))
            addProperty("file_size", file.length())
            addProperty("download_url", fileUrl(file))
        } else if (deep) {
            add("children", JsonArray().apply { file.sortedChildren().forEach { add(document(it, groupId, ids, deep = true)) } })
        }
    }

    private fun groupFolder(groupId: String) = File(File(root, "knowledge"), groupId.ifBlank { "default" })

    private fun File.sortedChildren(): List<File> = listFiles().orEmpty().sortedBy { it.name }

    private fun relativePath(file: File) = file.canonicalFile.relativeTo(root.canonicalFile).invariantSeparatorsPath

    private fun fileUrl(file: File) =
        baseUrl + "files/" + relativePath(file).split('/').joinToString("/") { URLEncoder.encode(it, "UTF-8").replace("+", "%20") }

    /**
     * .md gives text/markdown; endings the JDK cannot map fall back to application/octet-stream.
     */
    private fun contentType(name: String): String = when (name.substringAfterLast('.', "").lowercase()) {
        "md" -> "text/markdown"
        else -> URLConnection.guessContentTypeFromName(name) ?: "application/octet-stream"
    }

    private fun JsonObject.text(key: String): String =
        get(key)?.takeUnless(JsonElement::isJsonNull)?.asString?.trim().orEmpty()
}
