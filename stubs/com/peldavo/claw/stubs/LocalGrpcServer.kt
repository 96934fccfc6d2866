// Part of the speech stand-ins (AsrStandInServer, TtsStandInServer): a plaintext gRPC server on 127.0.0.1.
package com.peldavo.claw.stubs

import io.grpc.BindableService
import io.grpc.InsecureServerCredentials
import io.grpc.Server
import io.grpc.okhttp.OkHttpServerBuilder
import java.net.InetSocketAddress

open class LocalGrpcServer(port: Int, service: BindableService) {
    private val server: Server = OkHttpServerBuilder
        .forPort(InetSocketAddress("127.0.0.1", port), InsecureServerCredentials.create())
        .addService(service)
        .build()

    fun start(): LocalGrpcServer = apply { server.start() }

    fun stop() {
        // Stops at once, cancelling open calls, and blocks until they end.
        server.shutdownNow().awaitTermination()
    }
}
