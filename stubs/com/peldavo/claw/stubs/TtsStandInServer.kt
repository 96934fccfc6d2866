// Stand-in for the speech-synthesis server (TTSService over gRPC), which cannot be had here. It serves
// TTSServiceGrpc on 127.0.0.1 and streams audio whose length follows the text: 100 ms of a plain tone for
// each character, in 20 ms frames of 16-bit mono PCM at 24 kHz, then a last (empty) chunk. The frames are
// not Opus-encoded (no encoder can be had here); a decoder that passes them through plays them as they are.
package com.peldavo.claw.stubs

import com.google.protobuf.ByteString
import com.peldavo.claw.tts.proto.AudioChunk
import com.peldavo.claw.tts.proto.HealthRequest
import com.peldavo.claw.tts.proto.HealthResponse
import com.peldavo.claw.tts.proto.SynthesizeRequest
import com.peldavo.claw.tts.proto.TTSServiceGrpc
import io.grpc.stub.StreamObserver
import kotlin.math.PI
import kotlin.math.sin

class TtsStandInServer(port: Int) : LocalGrpcServer(port, Service()) {
    private class Service : TTSServiceGrpc.TTSServiceImplBase() {
        override fun health(request: HealthRequest, responseObserver: StreamObserver<HealthResponse>) {
            responseObserver.onNext(HealthResponse.newBuilder().setReady(true).build())
            responseObserver.onCompleted()
        }

        override fun synthesize(request: SynthesizeRequest, responseObserver: StreamObserver<AudioChunk>) {
            val frames = request.text.trim().length * MS_PER_CHAR / FRAME_MS
            val samplesPerFrame = SAMPLE_RATE * FRAME_MS / 1000
            for (index in 0 until frames) {
                val pcm = ByteArray(samplesPerFrame * 2)
                for (i in 0 until samplesPerFrame) {
                    val t = (index * samplesPerFrame + i).toDouble() / SAMPLE_RATE
                    val sample = (sin(2 * PI * 440.0 * t) * 8000).toInt()
                    pcm[2 * i] = (sample and 0xFF).toByte()
                    pcm[2 * i + 1] = ((sample shr 8) and 0xFF).toByte()
                }
                responseObserver.onNext(chunk(request, index).setAudioData(ByteString.copyFrom(pcm)).build())
            }
            responseObserver.onNext(chunk(request, frames).setIsLast(true).setAudioDurationMs((frames * FRAME_MS).toFloat()).build())
            responseObserver.onCompleted()
        }

        private fun chunk(request: SynthesizeRequest, index: Int): AudioChunk.Builder = AudioChunk.newBuilder()
            .setSampleRate(SAMPLE_RATE)
            .setChannels(1)
            .setFrameDurationMs(FRAME_MS)
            .setChunkIndex(index)
            .setSessionId(request.sessionId)
    }

    private companion object {
        const val SAMPLE_RATE = 24000
        const val FRAME_MS = 20
        const val MS_PER_CHAR = 100
    }
}
