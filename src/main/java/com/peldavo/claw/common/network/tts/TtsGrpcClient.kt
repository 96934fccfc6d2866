/*
 * Turns text into a playable WAV file through a remote speech service reached over gRPC. A suspend
 * entry point moves the work to the IO dispatcher under an overall time limit. The blocking path
 * opens a fresh channel, checks the service's health and streams Opus packets from a synthesize
 * call. It then decodes them to PCM with a platform MediaCodec decoder, writes a WAV into the app
 * cache and reports its duration and file URI. The channel and decoder live only for one call and
 * are torn down in finally blocks; configuration values are read on each call.
 */
package com.peldavo.claw.common.network.tts

import android.media.MediaCodec
import android.media.MediaFormat
import android.net.Uri
import com.peldavo.claw.common.app.AppConfig
import com.peldavo.claw.common.app.AppEnv
import com.peldavo.claw.common.log.Logger
import com.peldavo.claw.pages.chat.model.VoiceMeta
import com.peldavo.claw.tts.proto.HealthRequest
import com.peldavo.claw.tts.proto.SynthesizeRequest
import com.peldavo.claw.tts.proto.TTSServiceGrpc
import io.grpc.ManagedChannel
import io.grpc.Metadata
import io.grpc.okhttp.OkHttpChannelBuilder
import io.grpc.stub.MetadataUtils
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.net.URI
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.UUID
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runInterruptible
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

object TtsGrpcClient {
    private const val TAG = ""
    /**
     * Caps the whole suspend call; the RPC deadlines below are shorter, so a server stall normally
     * ends as a gRPC error before this limit fires.
     */
    private const val SYNTHESIZE_TIMEOUT_MS = 30_000L
    private const val RPC_DEADLINE_SECONDS = 24L
    private const val HEALTH_DEADLINE_SECONDS = 3L
    private const val DEFAULT_PORT = 7772
    /**
     * 64 MiB (67,108,864 bytes), the largest single response message the channel will accept.
     */
    private const val MAX_MESSAGE_BYTES = 64 * 1024 * 1024
    private const val OPUS_DEFAULT_PRE_SKIP_SAMPLES = 312
    private const val OPUS_DEFAULT_SEEK_PRE_ROLL_SAMPLES = 3840
    private const val OPUS_NATIVE_SAMPLE_RATE = 48000
    /**
     * Each dequeue of an input or output buffer waits at most 10 ms.
     */
    private const val CODEC_TIMEOUT_US = 10_000L
    private const val OPUS_FRAME_DURATION_MS = 20
    private const val WAV_BITS_PER_SAMPLE = 16

    /**
     * Never throws for synthesis errors: failures are logged and mapped to null, and
     * runInterruptible lets the timeout's cancellation interrupt the thread blocked in gRPC.
     */
    suspend fun synthesize(text: String): VoiceMeta? {
        val result = withTimeoutOrNull(SYNTHESIZE_TIMEOUT_MS) {
            withContext(Dispatchers.IO) {
                runCatching { runInterruptible { synthesizeBlocking(text) } }
                    .onFailure { Logger.e(TAG, "tts synthesize failed", it) }
                    .getOrNull()
            }
        }
        // withTimeoutOrNull yields null both when the 30 s limit expires and when the inner block
        // returns null, so this log line runs in either case.
        if (result == null) {
            Logger.e(TAG, "tts synthesize timeout")
        }
        return result
    }

    /**
     * Returns null for blank text or an empty audio stream, and throws on a failed health check or
     * on parse or decode errors, leaving the caller to catch them.
     */
    internal fun synthesizeBlocking(text: String): VoiceMeta? {
        val input = text.trim()
        if (input.isBlank()) {
            return null
        }

        // A new channel is built per call from the current base URL and shut down in the finally
        // block, so configuration changes take effect on the next call.
        val channel = buildChannel(AppConfig.ttsBaseUrl)
        try {
            // withDeadlineAfter fixes an absolute deadline when the stub is created, so the 24 s
            // budget starts before the health check rather than when synthesize is sent.
            var synthStub = TTSServiceGrpc.newBlockingStub(channel)
                .withDeadlineAfter(RPC_DEADLINE_SECONDS, TimeUnit.SECONDS)
            var healthStub = TTSServiceGrpc.newBlockingStub(channel)
                .withDeadlineAfter(HEALTH_DEADLINE_SECONDS, TimeUnit.SECONDS)

            val apiKey = AppConfig.ttsApiKey.trim()
            // The same header interceptor is attached to both stubs, so the health probe carries
            // the same credentials as the main request; with a blank key no header is sent.
            if (apiKey.isNotBlank()) {
                val metadata = Metadata().apply {
                    put(
                        Metadata.Key.of(AppConfig.ttsAuthHeader.trim(), Metadata.ASCII_STRING_MARSHALLER),
                        apiKey
                    )
                }
                val attach = MetadataUtils.newAttachHeadersInterceptor(metadata)
                synthStub = synthStub.withInterceptors(attach)
                healthStub = healthStub.withInterceptors(attach)
            }

            // Health is probed first with a 3 s deadline; a not-ready answer throws, which
            // synthesize logs and turns into null.
            val health = healthStub.health(HealthRequest.getDefaultInstance())
            if (!health.ready) {
                throw IllegalStateException("tts health not ready")
            }

            // Requests streaming output with a random session id per call, so no two calls share a
            // server session.
            val request = SynthesizeRequest.newBuilder()
                .setText(input)
                .setVoice(AppConfig.ttsDefaultVoice)
                .setLanguage(AppConfig.ttsLanguage)
                .setStreamingOutput(true)
                .setSessionId(UUID.randomUUID().toString())
                .build()

            val packets = mutableListOf<ByteArray>()
            // Defaults used until a chunk reports positive values: 24000 Hz, mono and 20 ms
            // frames. Zero fields in later chunks keep the previous value.
            var sampleRate = 24000
            var channels = 1
            var frameDurationMs = OPUS_FRAME_DURATION_MS

            val iterator = synthStub.synthesize(request)
            iterator.forEachRemaining { chunk ->
                if (chunk.sampleRate > 0) {
                    sampleRate = chunk.sampleRate
                }
                if (chunk.channels > 0) {
                    channels = chunk.channels
                }
                if (chunk.frameDurationMs > 0) {
                    frameDurationMs = chunk.frameDurationMs
                }
                // The final chunk still updates the format fields, but its audio payload is not
                // kept; empty payloads are skipped too, so each stored entry is one non-empty
                // packet.
                if (!chunk.isLast) {
                    val packet = chunk.audioData.toByteArray()
                    if (packet.isNotEmpty()) {
                        packets += packet
                    }
                }
            }

            if (packets.isEmpty()) {
                return null
            }

            val decoded = decodeOpusPackets(packets, sampleRate, channels)
            val wavFile = writeWavToCache(decoded.pcm16, decoded.sampleRate, decoded.channels)
            // Duration comes from the decoded PCM. Only if that gives 0 does it fall back to
            // packet count times frame length, e.g. 50 packets at 20 ms give 1000 ms.
            val durationMs = computeDurationMs(decoded.pcm16.size, decoded.sampleRate, decoded.channels)
                .takeIf { it > 0 }
                ?: (packets.size.toLong() * frameDurationMs.toLong())
            val fileUri = Uri.fromFile(wavFile).toString()

            return VoiceMeta(
                durationMs,
                fileUri,
                fileUri
            )
        } finally {
            // shutdownNow cancels any still-open stream, which matters when an exception leaves
            // the loop early.
            channel.shutdownNow()
        }
    }

    /**
     * Feeds packets into an Opus decoder and gathers its PCM output. The returned rate and channel
     * count come from the decoder's output format when it reports one, otherwise from the stream
     * hints raised to at least 8000 Hz and 1 channel. Throws if no PCM is produced.
     */
    private fun decodeOpusPackets(
        packets: List<ByteArray>,
        packetSampleRate: Int,
        packetChannels: Int
    ): DecodedPcm {
        var sampleRate = packetSampleRate.coerceAtLeast(8000)
        var channels = packetChannels.coerceAtLeast(1)
        val pcmStream = ByteArrayOutputStream()
        var codec: MediaCodec? = null
        try {
            codec = MediaCodec.createDecoderByType(MediaFormat.MIMETYPE_AUDIO_OPUS)
            val format = MediaFormat.createAudioFormat(
                MediaFormat.MIMETYPE_AUDIO_OPUS,
                sampleRate,
                channels
            ).apply {
                // Three codec-specific buffers are supplied: the header from buildOpusHead and two
                // 8-byte nanosecond delays. The pre-skip of 312 samples gives 6,500,000 ns and the
                // seek pre-roll of 3840 samples gives 80,000,000 ns.
                setByteBuffer("", ByteBuffer.wrap(buildOpusHead(sampleRate, channels)))
                setByteBuffer(
                    "",
                    ByteBuffer.wrap(buildCodecDelayNs(OPUS_DEFAULT_PRE_SKIP_SAMPLES))
                )
                setByteBuffer(
                    "",
                    ByteBuffer.wrap(buildCodecDelayNs(OPUS_DEFAULT_SEEK_PRE_ROLL_SAMPLES))
                )
            }
            codec.configure(format, null, null, 0)
            codec.start()

            val bufferInfo = MediaCodec.BufferInfo()
            var sawInputEos = false
            var sawOutputEos = false
            var inputIndex = 0
            var outputTimeoutCount = 0
            // Counts consecutive empty output polls. At 10 ms per poll, 2000 misses in a row allow
            // roughly 20 s without output before the loop stops and returns what it has.
            val maxTimeoutCount = 2000

            // Each pass may queue one input buffer and drain one output buffer, so input and
            // output progress together and the decoder is not left waiting with full buffers.
            while (!sawOutputEos && outputTimeoutCount < maxTimeoutCount) {
                if (!sawInputEos) {
                    val inputBufferId = codec.dequeueInputBuffer(CODEC_TIMEOUT_US)
                    if (inputBufferId >= 0) {
                        val inputBuffer = codec.getInputBuffer(inputBufferId)
                        if (inputBuffer != null) {
                            inputBuffer.clear()
                            if (inputIndex < packets.size) {
                                val packet = packets[inputIndex]
                                inputBuffer.put(packet)
                                // Timestamps use the fixed 20 ms constant whatever frame length
                                // the stream reported, e.g. packet 3 gets 60,000 µs.
                                codec.queueInputBuffer(
                                    inputBufferId,
                                    0,
                                    packet.size,
                                    inputIndex.toLong() * OPUS_FRAME_DURATION_MS * 1000L,
                                    0
                                )
                                inputIndex += 1
                            } else {
                                // Once all packets are queued, an empty buffer flagged
                                // end-of-stream tells the decoder to flush; this later shows up as
                                // the end-of-stream flag on an output buffer.
                                codec.queueInputBuffer(
                                    inputBufferId,
                                    0,
                                    0,
                                    inputIndex.toLong() * OPUS_FRAME_DURATION_MS * 1000L,
                                    MediaCodec.BUFFER_FLAG_END_OF_STREAM
                                )
                                sawInputEos = true
                            }
                        }
                    }
                }

                when (val outputIndex = codec.dequeueOutputBuffer(bufferInfo, CODEC_TIMEOUT_US)) {
                    // Adopting the output format here makes the WAV header match what the decoder
                    // actually emits, not only the request hints.
                    MediaCodec.INFO_OUTPUT_FORMAT_CHANGED -> {
                        val outputFormat = codec.outputFormat
                        sampleRate = outputFormat.getIntOrDefault(MediaFormat.KEY_SAMPLE_RATE, sampleRate)
                        channels = outputFormat.getIntOrDefault(MediaFormat.KEY_CHANNEL_COUNT, channels)
                        outputTimeoutCount = 0
                    }

                    MediaCodec.INFO_TRY_AGAIN_LATER -> {
                        outputTimeoutCount += 1
                    }

                    else -> {
                        // Other negative codes are ignored by the index check. Every nonnegative
                        // index is released back to the codec even when it holds no data.
                        if (outputIndex >= 0) {
                            if (bufferInfo.size > 0) {
                                val outputBuffer = codec.getOutputBuffer(outputIndex)
                                if (outputBuffer != null) {
                                    val chunk = ByteArray(bufferInfo.size)
                                    // Position and limit restrict the copy to the valid region the
                                    // codec reported in bufferInfo.
                                    outputBuffer.position(bufferInfo.offset)
                                    outputBuffer.limit(bufferInfo.offset + bufferInfo.size)
                                    outputBuffer.get(chunk)
                                    pcmStream.write(chunk)
                                }
                            }
                            codec.releaseOutputBuffer(outputIndex, false)
                            outputTimeoutCount = 0
                            if ((bufferInfo.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                                sawOutputEos = true
                            }
                        }
                    }
                }
            }

            // An empty result throws instead of writing a header-only WAV; the exception
            // propagates to synthesize.
            val pcm16 = pcmStream.toByteArray()
            if (pcm16.isEmpty()) {
                throw IllegalArgumentException("tts decoded pcm is empty")
            }
            return DecodedPcm(
                pcm16 = pcm16,
                sampleRate = sampleRate.coerceAtLeast(8000),
                channels = channels.coerceAtLeast(1)
            )
        } finally {
            // Each cleanup step is wrapped separately, so a failing stop still lets release run;
            // codec is null if the decoder could not be created.
            runCatching { codec?.stop() }
            runCatching { codec?.release() }
            runCatching { pcmStream.close() }
        }
    }

    /**
     * The name combines the current millisecond time with the first 8 hex digits of a dash-free
     * UUID, so concurrent calls get distinct files. The stream is closed by use even if a write
     * throws.
     */
    private fun writeWavToCache(pcm16: ByteArray, sampleRate: Int, channels: Int): File {
        val context = AppEnv.appContext()
        val ttsDir = File(context.cacheDir, "")
        ttsDir.mkdirs()
        val fileName = "${System.currentTimeMillis()}_${UUID.randomUUID().toString().replace("-", "").take(8)}.wav"
        val outputFile = File(ttsDir, fileName)
        FileOutputStream(outputFile).use { output ->
            writeWavHeader(output, pcm16.size, sampleRate, channels)
            output.write(pcm16)
            output.flush()
        }
        return outputFile
    }

    /**
     * Writes a 44-byte little-endian PCM header sized from the payload. The overall chunk size is
     * 36 plus the PCM length, and the format block is 16 bytes with format code 1. For 24000 Hz
     * stereo the byte rate is 96,000 and the block alignment 4.
     */
    private fun writeWavHeader(
        output: FileOutputStream,
        pcmByteSize: Int,
        sampleRate: Int,
        channels: Int
    ) {
        val byteRate = sampleRate * channels * WAV_BITS_PER_SAMPLE / 8
        val blockAlign = channels * WAV_BITS_PER_SAMPLE / 8
        val chunkSize = 36 + pcmByteSize
        val header = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN)
        header.put(byteArrayOf())
        header.putInt(chunkSize)
        header.put(byteArrayOf())
        header.put(byteArrayOf())
        header.putInt(16)
        header.putShort(1)
        header.putShort(channels.toShort())
        header.putInt(sampleRate)
        header.putInt(byteRate)
        header.putShort(blockAlign.toShort())
        header.putShort(WAV_BITS_PER_SAMPLE.toShort())
        header.put(byteArrayOf())
        header.putInt(pcmByteSize)
        output.write(header.array())
    }

    /**
     * Frames are PCM bytes divided by 2 bytes per sample times the channel count; e.g. 96,000
     * bytes of 24000 Hz mono give 48,000 frames and 2000 ms. Integer division drops partial
     * milliseconds, and any nonpositive input yields 0.
     */
    private fun computeDurationMs(pcmByteSize: Int, sampleRate: Int, channels: Int): Long {
        if (sampleRate <= 0 || channels <= 0 || pcmByteSize <= 0) {
            return 0L
        }
        val frameCount = pcmByteSize / (2L * channels)
        return ((frameCount * 1000L) / sampleRate).coerceAtLeast(0L)
    }

    /**
     * Converts a sample count at the 48 kHz Opus rate to nanoseconds, stored as a long in the
     * platform's native byte order.
     */
    private fun buildCodecDelayNs(samples: Int): ByteArray {
        val delayNs = (samples.toLong() * 1_000_000_000L) / OPUS_NATIVE_SAMPLE_RATE.toLong()
        return ByteBuffer.allocate(8).order(ByteOrder.nativeOrder()).putLong(delayNs).array()
    }

    /**
     * Fills a 19-byte little-endian buffer with version 1, the channel count, the default
     * pre-skip, the input sample rate, zero output gain and mapping family 0.
     */
    private fun buildOpusHead(sampleRate: Int, channels: Int): ByteArray {
        val buffer = ByteBuffer.allocate(19).order(ByteOrder.LITTLE_ENDIAN)
        buffer.put(byteArrayOf())
        buffer.put(1)
        buffer.put(channels.toByte())
        buffer.putShort(OPUS_DEFAULT_PRE_SKIP_SAMPLES.toShort())
        buffer.putInt(sampleRate)
        buffer.putShort(0)
        buffer.put(0)
        return buffer.array()
    }

    /**
     * Builds a channel on the OkHttp transport; TLS or plaintext follows the parsed endpoint, and
     * the caller owns its shutdown.
     */
    private fun buildChannel(rawTarget: String): ManagedChannel {
        val endpoint = parseGrpcEndpoint(rawTarget)
        val builder = OkHttpChannelBuilder.forAddress(endpoint.host, endpoint.port)
            .maxInboundMessageSize(MAX_MESSAGE_BYTES)
        if (endpoint.useTls) {
            builder.useTransportSecurity()
        } else {
            builder.usePlaintext()
        }
        return builder.build()
    }

    /**
     * Accepts two forms. Without a scheme, the text before the first slash is host and optional
     * port: "host:9000/x" gives port 9000, a missing or non-numeric port falls back to 7772, and
     * the result is always plaintext. With a scheme, grpc and http mean plaintext, grpcs and https
     * mean TLS, any other scheme throws, and a missing port becomes 443 or 80.
     */
    private fun parseGrpcEndpoint(rawTarget: String): GrpcEndpoint {
        val trimmed = rawTarget.trim()
        if (trimmed.isBlank()) {
            throw IllegalArgumentException("tts target is blank")
        }

        if (!trimmed.contains("://")) {
            val authority = trimmed.substringBefore("/")
            if (authority.isBlank()) {
                throw IllegalArgumentException("tts authority is blank")
            }
            // lastIndexOf splits at the final colon; a colon at index 0 is not treated as a
            // separator.
            val colonIndex = authority.lastIndexOf(':')
            val hostPart = if (colonIndex > 0) authority.substring(0, colonIndex) else authority
            val portPart = if (colonIndex > 0) authority.substring(colonIndex + 1).toIntOrNull() else null
            val host = hostPart
            val port = portPart ?: DEFAULT_PORT
            if (host.isBlank()) {
                throw IllegalArgumentException("tts host is blank")
            }
            return GrpcEndpoint(host = host, port = port, useTls = false)
        }

        val uri = try {
            URI(trimmed)
        } catch (e: Throwable) {
            throw IllegalArgumentException("invalid tts target: $trimmed", e)
        }
        val scheme = (uri.scheme ?: "").lowercase()
        val useTls = when (scheme) {
            "grpc", "http" -> false
            "grpcs", "https" -> true
            else -> throw IllegalArgumentException("unsupported tts scheme: $scheme")
        }
        val host = (uri.host ?: "").trim()
        if (host.isBlank()) {
            throw IllegalArgumentException("tts host is blank")
        }
        val port = when {
            uri.port > 0 -> uri.port
            useTls -> 443
            else -> 80
        }
        return GrpcEndpoint(host = host, port = port, useTls = useTls)
    }

    /**
     * getInteger can throw when the key holds another type, so that case also falls back to the
     * default.
     */
    private fun MediaFormat.getIntOrDefault(key: String, defaultValue: Int): Int {
        if (!containsKey(key)) {
            return defaultValue
        }
        return runCatching { getInteger(key) }.getOrDefault(defaultValue)
    }

    /**
     * pcm16 holds the decoder's raw output bytes, which the WAV writer and the duration math treat
     * as 16-bit samples.
     */
    private data class DecodedPcm(
        val pcm16: ByteArray,
        val sampleRate: Int,
        val channels: Int
    )

    private data class GrpcEndpoint(
        val host: String,
        val port: Int,
        val useTls: Boolean
    )
}
