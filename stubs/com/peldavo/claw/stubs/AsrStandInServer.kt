// Stand-in for the speech-recognition server (StreamingASR over gRPC), which cannot be had here. It serves
// StreamingASRGrpc on 127.0.0.1 and answers from the audio it receives: no words are recognised, the reply
// tells how long the received audio is.
package com.peldavo.claw.stubs

import com.peldavo.claw.asr.proto.HealthRequest
import com.peldavo.claw.asr.proto.HealthResponse
import com.peldavo.claw.asr.proto.StreamingASRGrpc
import com.peldavo.claw.asr.proto.StreamingRecognizeRequest
import com.peldavo.claw.asr.proto.StreamingRecognizeResponse
import io.grpc.stub.StreamObserver
import java.util.Locale

class AsrStandInServer(port: Int) : LocalGrpcServer(port, Service()) {
    private class Service : StreamingASRGrpc.StreamingASRImplBase() {
        override fun health(request: HealthRequest, responseObserver: StreamObserver<HealthResponse>) {
            responseObserver.onNext(HealthResponse.newBuilder().setReady(true).build())
            responseObserver.onCompleted()
        }

        override fun recognizeStream(
            responseObserver: StreamObserver<StreamingRecognizeResponse>
        ): StreamObserver<StreamingRecognizeRequest> = object : StreamObserver<StreamingRecognizeRequest> {
            private var requestId = ""
            private var sampleRate = 16000
            private var pcmBytes = 0L
            private var answered = false

            override fun onNext(value: StreamingRecognizeRequest) {
                if (value.hasConfig()) {
                    requestId = value.config.requestId
                    if (value.config.sampleRate > 0) sampleRate = value.config.sampleRate
                }
                if (value.hasAudio()) pcmBytes += value.audio.pcmData.size()
                if (value.finish) answer()
            }

            // A client error is dropped, and no reply is sent.
            override fun onError(t: Throwable) = Unit

            override fun onCompleted() {
                answer()
                responseObserver.onCompleted()
            }

            private fun answer() {
                if (answered) return
                answered = true
                // 16-bit mono PCM: two bytes a sample.
                val audioMs = pcmBytes * 1000 / (2L * sampleRate)
                // Instead of recognised words, the one final reply gives the audio length: 48000
                // bytes at the default 16000 Hz give 1500 ms, shown as 收到 1.5 秒语音.
                responseObserver.onNext(
                    StreamingRecognizeResponse.newBuilder()
                        .setRequestId(requestId)
                        .setText(String.format(Locale.ROOT, "收到 %.1f 秒语音", audioMs / 1000.0))
                        .setIsFinal(true)
                        .setReceivedAudioMs(audioMs)
                        .build()
                )
            }
        }
    }
}
