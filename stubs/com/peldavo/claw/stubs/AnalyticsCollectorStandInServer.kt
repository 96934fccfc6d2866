// Stand-in for the analytics SDK's collector, which cannot be had here: a plain HTTP server on 127.0.0.1 that takes
// the SDK's report POSTs (a JSON body, headers X-App-Id and X-App-Verify), answers 200 and keeps every report it
// received, in order.
package com.peldavo.claw.stubs

import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.util.concurrent.CopyOnWriteArrayList

class AnalyticsCollectorStandInServer(port: Int) {
    class Report(val path: String, val appId: String?, val appVerify: String?, val body: String)

    val reports = CopyOnWriteArrayList<Report>()

    private val server: HttpServer = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0).apply {
        createContext("/") { exchange ->
            val body = exchange.requestBody.readBytes().decodeToString()
            val accepted = exchange.requestMethod == "POST" && body.isNotBlank()
            if (accepted) {
                val headers = exchange.requestHeaders
                reports += Report(exchange.requestURI.path, headers.getFirst("X-App-Id"), headers.getFirst("X-App-Verify"), body)
            }
            exchange.sendResponseHeaders(if (accepted) 200 else 400, -1)
            exchange.close()
        }
    }

    val port: Int get() = server.address.port

    fun start(): AnalyticsCollectorStandInServer = apply { server.start() }

    fun stop() {
        server.stop(0)
    }

    /** The first report [accept] takes, waiting up to [timeoutMs] for it to arrive; null if none came. */
    fun awaitReport(timeoutMs: Long, accept: (Report) -> Boolean): Report? {
        val end = System.currentTimeMillis() + timeoutMs
        while (true) {
            reports.firstOrNull(accept)?.let { return it }
            if (System.currentTimeMillis() > end) return null
            Thread.sleep(50)
        }
    }
}
