// Stand-in for the app's update server, which cannot be had here: a plain HTTP server on 127.0.0.1 that
// serves the files of one folder, e.g. /app/claw-android-json.json (the manifest AppUpdateService reads:
// current_version, file_url, file_md5, upgrade_content, force_update), the APK it names and the agreement pages.
package com.peldavo.claw.stubs

import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress

class UpdateStandInServer(private val root: File, port: Int) {
    private val server: HttpServer = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0).apply {
        createContext("/") { exchange ->
            val file = File(root, exchange.requestURI.path.trimStart('/')).canonicalFile
            val found = exchange.requestMethod == "GET" && file.isFile && file.path.startsWith(root.canonicalPath)
            if (found) {
                exchange.sendResponseHeaders(200, file.length())
                exchange.responseBody.use { out -> file.inputStream().use { it.copyTo(out) } }
            } else {
                exchange.sendResponseHeaders(404, -1)
                exchange.close()
            }
        }
    }

    fun start(): UpdateStandInServer = apply { server.start() }

    fun stop() {
        server.stop(0)
    }
}
