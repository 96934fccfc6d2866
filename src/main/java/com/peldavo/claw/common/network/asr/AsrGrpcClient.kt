/*
 * Turns a voice message into text by decoding its audio on the device and streaming the samples to
 * a gRPC speech-recognition server. transcribe tries each audio source in turn: decodeAudio
 * produces mono 16-bit PCM through MediaExtractor and MediaCodec, then recognize streams it to the
 * server. recognize opens a new channel for each call, checks server health, and sends the config,
 * audio chunks and finish messages that buildRequests prepares, resampling the audio first when
 * its rate differs from the configured one. Results arrive on gRPC callback threads and reach the
 * caller through atomic references and a latch. Failures are logged and end as an empty string.
 */
package com.peldavo.claw.common.network.asr

import android.media.MediaCodec
import android.media.MediaExtractor
import android.media.MediaFormat
import android.net.Uri

import com.peldavo.claw.asr.proto.AudioChunk
import com.peldavo.claw.asr.proto.HealthRequest
import com.peldavo.claw.asr.proto.StreamConfig
import com.peldavo.claw.asr.proto.StreamingASRGrpc
import com.peldavo.claw.asr.proto.StreamingRecognizeRequest
import com.peldavo.claw.asr.proto.StreamingRecognizeResponse
import com.peldavo.claw.common.app.AppConfig
import com.peldavo.claw.common.app.AppEnv
import com.peldavo.claw.common.log.Logger
import com.peldavo.claw.pages.chat.model.VoiceMeta
import com.google.protobuf.ByteString

import io.grpc.ClientInterceptor
import io.grpc.ManagedChannel
import io.grpc.Metadata
import io.grpc.okhttp.OkHttpChannelBuilder
import io.grpc.stub.MetadataUtils
import io.grpc.stub.StreamObserver

import java.io.ByteArrayOutputStream
import java.net.URI
import java.util.HashMap
import java.util.UUID
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicReference

import kotlin.math.roundToInt

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runInterruptible
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

/**
 * ASR 语音识别 gRPC 客户端。
 */
object AsrGrpcClient {
    private const val TAG = "AsrGrpcClient"
    /**
     * Port used when a target has no scheme and its port is missing or not a number.
     */
    private const val DEFAULT_PORT = 8882
    /**
     * Upper limit on the size of inbound messages for the channel (64 MiB).
     */
    private const val MAX_MESSAGE_BYTES = 64 * 1024 * 1024
    /**
     * The stream deadline (12 s) is shorter than the latch wait (14 s), and both are shorter than
     * the whole transcribe budget (18 s), so the stream usually ends on its own deadline before
     * the latch gives up.
     */
    private const val RPC_DEADLINE_SECONDS = 12L
    private const val HEALTH_DEADLINE_SECONDS = 3L
    private const val RESPONSE_WAIT_SECONDS = 14L
    private const val TRANSCRIBE_TIMEOUT_MS = 18_000L
    /**
     * Poll wait, in microseconds, for dequeuing an input buffer and for the first output dequeue
     * in each loop pass.
     */
    private const val CODEC_TIMEOUT_US = 10_000L

    /**
     * Returns the recognised text, or an empty string when no source yields text, when every
     * attempt fails, or when the 18 s budget runs out.
     */
    suspend fun transcribe(voiceMeta: VoiceMeta): String {
        return withTimeoutOrNull(TRANSCRIBE_TIMEOUT_MS) {
            withContext(Dispatchers.IO) {
                // The linked set keeps the local URI ahead of the remote URL and holds only one
                // copy when both are the same string.
                val candidates = linkedSetOf<String>()
                voiceMeta.localUri?.trim()?.takeIf { it.isNotBlank() }?.let(candidates::add)
                voiceMeta.url.trim().takeIf { it.isNotBlank() }?.let(candidates::add)
                if (candidates.isEmpty()) {
                    return@withContext ""
                }

                // A decode failure skips to the next source. A recognize failure or blank text
                // also moves on, so the remote URL is a fallback for an unusable local file.
                for (source in candidates) {
                    // runInterruptible runs the blocking decode so that cancelling the coroutine
                    // can interrupt its thread.
                    val decoded = runCatching { runInterruptible { decodeAudio(source) } }.onFailure { throwable ->
                        Logger.e(TAG, "decode audio failed: source=${source.take(160)}", throwable)
                    }.getOrNull() ?: continue
                    val text = runCatching { runInterruptible { recognize(decoded) } }
                        .onFailure { throwable ->
                            Logger.e(TAG, "asr recognize failed: source=${source.take(160)}", throwable)
                        }
                        .getOrNull()
                        .orEmpty()
                        .trim()
                    if (text.isNotBlank()) {
                        return@withContext text
                    }
                }
                ""
            }
        } ?: run {
            // Timeout path: only the first 120 characters of each source are logged.
            Logger.e(
                TAG,
                "transcribe timeout: messageId=${voiceMeta.messageId}, durationMs=${voiceMeta.durationMs}, localUri=${voiceMeta.localUri?.take(120)}, url=${voiceMeta.url.take(120)}"
            )
            ""
        }
    }

    /**
     * Blocking call. It throws on a failed health check, a stream error or a timeout, and returns
     * an empty string for empty PCM without opening a connection.
     */
    fun recognize(audio: DecodedAudio): String {
        if (audio.pcm16Mono.isEmpty()) {
            return ""
        }

        // A new channel is built for every call and shut down in the finally block, whatever the
        // result.
        val channel = buildChannel(AppConfig.asrBaseUrl)
        return try {
            // The deadline covers the whole streaming call, from the first request to the last
            // response.
            var stub = StreamingASRGrpc.newStub(channel)
                .withDeadlineAfter(RPC_DEADLINE_SECONDS, TimeUnit.SECONDS)
            var healthStub = StreamingASRGrpc.newBlockingStub(channel)
                .withDeadlineAfter(HEALTH_DEADLINE_SECONDS, TimeUnit.SECONDS)

            // The auth header is attached only when a key is configured. The header name comes
            // from config and is sent as an ASCII value.
            val authToken = AppConfig.asrApiKey.trim()
            if (authToken.isNotBlank()) {
                val metadata = Metadata().apply {
                    put(
                        Metadata.Key.of(AppConfig.asrAuthHeader.trim(), Metadata.ASCII_STRING_MARSHALLER),
                        authToken
                    )
                }
                val interceptor: ClientInterceptor = MetadataUtils.newAttachHeadersInterceptor(metadata)
                // Both stubs get the interceptor, so the health check is sent with the same
                // credentials as the stream.
                stub = stub.withInterceptors(interceptor)
                healthStub = healthStub.withInterceptors(interceptor)
            }

            // The health probe must report ready before any audio is sent. A not-ready result
            // throws, and transcribe treats that as a failure for this source.
            val health = healthStub.health(HealthRequest.getDefaultInstance())
            if (!health.ready) {
                throw IllegalStateException("asr health not ready: ${health.message}")
            }

            // Atomic references are used because the observer runs on gRPC threads while this
            // thread waits on the latch.
            val finalText = AtomicReference("")
            val latestText = AtomicReference("")
            val streamError = AtomicReference<Throwable?>(null)
            val latch = CountDownLatch(1)
            val responseObserver = stub.recognizeStream(object : StreamObserver<StreamingRecognizeResponse> {
                // Keeps the most recent non-blank text, and separately the most recent non-blank
                // text that the server marked final.
                override fun onNext(value: StreamingRecognizeResponse) {
                    val text = value.text.orEmpty().trim()
                    if (text.isNotBlank()) {
                        latestText.set(text)
                        if (value.isFinal) {
                            finalText.set(text)
                        }
                    }
                }

                // The error is stored before the latch is released, so the waiting thread sees it
                // once await returns.
                override fun onError(t: Throwable) {
                    streamError.set(t)
                    latch.countDown()
                }

                override fun onCompleted() {
                    latch.countDown()
                }
            })

            // All requests are queued at once and then the call is half-closed. Responses may
            // still arrive after this point.
            buildRequests(audio).forEach(responseObserver::onNext)
            responseObserver.onCompleted()

            // Returns false if the server neither completes nor fails within the wait, and that
            // case is turned into an exception.
            if (!latch.await(RESPONSE_WAIT_SECONDS, TimeUnit.SECONDS)) {
                throw IllegalStateException("asr recognize timeout")
            }
            streamError.get()?.let { throw it }

            // Prefers final text. For example, partials "hel" and "hello" with no final result
            // return "hello".
            finalText.get().ifBlank { latestText.get() }
        } finally {
            channel.shutdownNow()
        }
    }

    /**
     * Builds the messages in order: one config, then audio chunks numbered from 0, then a finish
     * flag.
     */
    private fun buildRequests(audio: DecodedAudio): List<StreamingRecognizeRequest> {
        // Configured values are raised to at least 80 ms and 8000 Hz.
        val chunkMs = AppConfig.asrChunkMs.coerceAtLeast(80)
        val targetSampleRate = AppConfig.asrSampleRate.coerceAtLeast(8000)
        // Resampling happens only when the decoded rate differs from the target rate.
        val effectiveAudio = if (audio.sampleRate == targetSampleRate) {
            audio.pcm16Mono
        } else {
            resamplePcm16Mono(
                pcm16Mono = audio.pcm16Mono,
                sourceSampleRate = audio.sampleRate,
                targetSampleRate = targetSampleRate
            )
        }
        val bytesPerFrame = 2
        // Example: 16000 Hz and 100 ms give 1600 samples, which is 3200 bytes per chunk.
        val samplesPerChunk = (targetSampleRate * chunkMs / 1000f).roundToInt().coerceAtLeast(1)
        val chunkSize = samplesPerChunk * bytesPerFrame
        // A new random id is created for every stream.
        val requestId = UUID.randomUUID().toString()
        val requests = mutableListOf(
            StreamingRecognizeRequest.newBuilder()
                .setConfig(
                    StreamConfig.newBuilder()
                        .setRequestId(requestId)
                        .setSampleRate(targetSampleRate)
                        .setChunkSizeMs(chunkMs)
                        .build()
                )
                .build()
        )

        var offset = 0
        var seq = 0L
        // The last chunk may be shorter. For example, 5000 bytes with 3200-byte chunks are sent as
        // 3200 bytes (seq 0) and 1800 bytes (seq 1).
        while (offset < effectiveAudio.size) {
            val chunkLen = minOf(chunkSize, effectiveAudio.size - offset)
            requests += StreamingRecognizeRequest.newBuilder()
                .setAudio(
                    AudioChunk.newBuilder()
                        .setPcmData(ByteString.copyFrom(effectiveAudio, offset, chunkLen))
                        .setSeq(seq++)
                        .build()
                )
                .build()
            offset += chunkLen
        }
        requests += StreamingRecognizeRequest.newBuilder().setFinish(true).build()
        return requests
    }

    /**
     * Linear interpolation between neighbouring samples. Input that cannot be resampled is
     * returned unchanged.
     */
    private fun resamplePcm16Mono(
        pcm16Mono: ByteArray,
        sourceSampleRate: Int,
        targetSampleRate: Int
    ): ByteArray {
        if (pcm16Mono.isEmpty()) return pcm16Mono
        if (sourceSampleRate <= 0 || targetSampleRate <= 0 || sourceSampleRate == targetSampleRate) {
            return pcm16Mono
        }

        // An odd trailing byte is ignored.
        val inputSampleCount = pcm16Mono.size / 2
        // Interpolation needs two samples, so a single sample is returned as it is.
        if (inputSampleCount <= 1) {
            return pcm16Mono
        }

        // Computed in Long to avoid overflow and then rounded down. For example, 48000 samples
        // from 48000 Hz to 16000 Hz give 16000 samples.
        val outputSampleCount = ((inputSampleCount.toLong() * targetSampleRate.toLong()) / sourceSampleRate.toLong())
            .toInt()
            .coerceAtLeast(1)
        val output = ByteArray(outputSampleCount * 2)

        for (outputSampleIndex in 0 until outputSampleCount) {
            // Example: resampling 44100 Hz to 16000 Hz, output sample 1 maps to position 2.75625,
            // which gives lower index 2, upper index 3 and fraction 0.75625.
            val sourcePosition = outputSampleIndex.toDouble() * sourceSampleRate.toDouble() / targetSampleRate.toDouble()
            val lowerIndex = sourcePosition.toInt().coerceIn(0, inputSampleCount - 1)
            // At the end of the input the upper index is clamped, so the last outputs repeat the
            // final sample.
            val upperIndex = (lowerIndex + 1).coerceAtMost(inputSampleCount - 1)
            val fraction = (sourcePosition - lowerIndex).toFloat()

            val lowerSample = readPcm16Sample(pcm16Mono, lowerIndex)
            val upperSample = readPcm16Sample(pcm16Mono, upperIndex)
            val interpolated = lowerSample + ((upperSample - lowerSample) * fraction)
            // The result is clamped to the 16-bit range before it is stored.
            val clamped = interpolated.roundToInt().coerceIn(Short.MIN_VALUE.toInt(), Short.MAX_VALUE.toInt())
            writePcm16Sample(output, outputSampleIndex, clamped)
        }

        return output
    }

    /**
     * Reads a little-endian sample. The high byte is not masked, so its sign carries through. For
     * example, bytes 0x00 and 0xFF give -256.
     */
    private fun readPcm16Sample(buffer: ByteArray, sampleIndex: Int): Int {
        val byteIndex = sampleIndex * 2
        val low = buffer[byteIndex].toInt() and 0xFF
        val high = buffer[byteIndex + 1].toInt() shl 8
        return high or low
    }

    /**
     * Writes the low byte first, matching readPcm16Sample.
     */
    private fun writePcm16Sample(buffer: ByteArray, sampleIndex: Int, sample: Int) {
        val byteIndex = sampleIndex * 2
        buffer[byteIndex] = (sample and 0xFF).toByte()
        buffer[byteIndex + 1] = ((sample shr 8) and 0xFF).toByte()
    }

    /**
     * The channel uses TLS or plaintext depending on what parseGrpcEndpoint decided for the
     * target.
     */
    private fun buildChannel(rawTarget: String): ManagedChannel {
        val endpoint = parseGrpcEndpoint(rawTarget)
        val builder = OkHttpChannelBuilder
            .forAddress(endpoint.host, endpoint.port)
            .maxInboundMessageSize(MAX_MESSAGE_BYTES)

        if (endpoint.useTls) {
            builder.useTransportSecurity()
        } else {
            builder.usePlaintext()
        }
        return builder.build()
    }

    private data class GrpcEndpoint(
        val host: String,
        val port: Int,
        val useTls: Boolean
    )

    /**
     * Accepts a bare "host[:port][/path]", or a URI whose scheme is http, grpc, https or grpcs. A
     * blank host, an unparseable URI or any other scheme throws IllegalArgumentException.
     */
    private fun parseGrpcEndpoint(rawTarget: String): GrpcEndpoint {
        val target = rawTarget.trim()
        require(target.isNotBlank()) { "asr target is blank" }

        if (!target.contains("://")) {
            // 没有 scheme，按普通 host:port 处理，默认明文。
            val authority = target.substringBefore("/")
            require(authority.isNotBlank()) { "asr authority is blank" }
            // The last colon splits the host from the port, and a non-numeric port falls back to
            // DEFAULT_PORT.
            val colonIndex = authority.lastIndexOf(':')
            val host = if (colonIndex > 0) authority.substring(0, colonIndex) else authority
            val port = if (colonIndex > 0) authority.substring(colonIndex + 1).toIntOrNull() ?: DEFAULT_PORT else DEFAULT_PORT
            require(host.isNotBlank()) { "asr host is blank" }
            return GrpcEndpoint(host = host, port = port, useTls = false)
        }

        val uri = runCatching { URI(target) }.getOrElse { throwable ->
            throw IllegalArgumentException("invalid asr target: $target", throwable)
        }
        val scheme = uri.scheme.orEmpty().lowercase()
        /**
         * Scheme matching ignores case, because the scheme was lowercased above.
         */
        val useTls = when (scheme) {
            "http", "grpc" -> false
            "https", "grpcs" -> true
            else -> throw IllegalArgumentException("unsupported asr scheme: $scheme")
        }
        val host = uri.host.orEmpty().trim()
        require(host.isNotBlank()) { "asr host is blank" }
        val portFromUri = uri.port
        /**
         * With a scheme, a missing port defaults to 443 for TLS or 80 for plaintext, not to
         * DEFAULT_PORT.
         */
        val port = when {
            portFromUri > 0 -> portFromUri
            useTls -> 443
            else -> 80
        }
        return GrpcEndpoint(host = host, port = port, useTls = useTls)
    }

    /**
     * Holds one channel of 16-bit samples in the byte layout that readPcm16Sample reads. Because
     * the field is a ByteArray, the generated equals compares array references, not contents.
     */
    data class DecodedAudio(
        val pcm16Mono: ByteArray,
        val sampleRate: Int
    )

    /**
     * Synchronous MediaCodec loop. It feeds extractor samples until they run out, drains output
     * until the end-of-stream flag, and throws if no audio track exists or nothing is decoded.
     */
    fun decodeAudio(source: String): DecodedAudio {
        val extractor = MediaExtractor()
        val outputBuffer = ByteArrayOutputStream()
        var codec: MediaCodec? = null
        try {
            setExtractorSource(extractor, source)
            val audioTrackIndex = findAudioTrack(extractor)
            require(audioTrackIndex >= 0) { "no audio track found" }
            extractor.selectTrack(audioTrackIndex)

            val inputFormat = extractor.getTrackFormat(audioTrackIndex)
            val mime = inputFormat.getString(MediaFormat.KEY_MIME).orEmpty()
            require(mime.isNotBlank()) { "audio mime is blank" }

            // Used when the format lacks these keys. An output-format change later overrides them.
            val sourceSampleRate = inputFormat.getIntOrDefault(MediaFormat.KEY_SAMPLE_RATE, 16000)
            val sourceChannelCount = inputFormat.getIntOrDefault(MediaFormat.KEY_CHANNEL_COUNT, 1)

            codec = MediaCodec.createDecoderByType(mime)
            codec.configure(inputFormat, null, null, 0)
            codec.start()

            val bufferInfo = MediaCodec.BufferInfo()
            var sawInputEOS = false
            var sawOutputEOS = false
            var outputSampleRate = sourceSampleRate
            var outputChannelCount = sourceChannelCount

            while (!sawOutputEOS) {
                if (!sawInputEOS) {
                    val inputIndex = codec.dequeueInputBuffer(CODEC_TIMEOUT_US)
                    if (inputIndex >= 0) {
                        val inputBufferRef = codec.getInputBuffer(inputIndex)
                        if (inputBufferRef != null) {
                            val sampleSize = extractor.readSampleData(inputBufferRef, 0)
                            // A negative size means the extractor has no more samples, so an empty
                            // buffer carrying the end-of-stream flag is queued.
                            if (sampleSize < 0) {
                                codec.queueInputBuffer(
                                    inputIndex,
                                    0,
                                    0,
                                    0L,
                                    MediaCodec.BUFFER_FLAG_END_OF_STREAM
                                )
                                sawInputEOS = true
                            } else {
                                codec.queueInputBuffer(
                                    inputIndex,
                                    0,
                                    sampleSize,
                                    extractor.sampleTime.coerceAtLeast(0L),
                                    0
                                )
                                extractor.advance()
                            }
                        }
                    }
                }

                // The first dequeue waits up to CODEC_TIMEOUT_US. Later dequeues in the inner loop
                // use zero to drain whatever is ready.
                var outputIndex = codec.dequeueOutputBuffer(bufferInfo, CODEC_TIMEOUT_US)
                while (outputIndex >= 0) {
                    if (bufferInfo.size > 0) {
                        val outBuffer = codec.getOutputBuffer(outputIndex)
                        if (outBuffer != null) {
                            val chunk = ByteArray(bufferInfo.size)
                            // Position and limit restrict the copy to the valid region that
                            // bufferInfo describes.
                            outBuffer.position(bufferInfo.offset)
                            outBuffer.limit(bufferInfo.offset + bufferInfo.size)
                            outBuffer.get(chunk)
                            outputBuffer.write(chunk)
                        }
                    }
                    // Every dequeued output buffer is returned to the codec, including empty ones,
                    // so the codec does not run out of buffers.
                    codec.releaseOutputBuffer(outputIndex, false)
                    if (bufferInfo.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM != 0) {
                        sawOutputEOS = true
                        break
                    }
                    outputIndex = codec.dequeueOutputBuffer(bufferInfo, 0L)
                }

                // When the output format changes, the rate and channel count reported by the
                // decoder replace the values from the source format.
                if (outputIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    val outputFormat = codec.outputFormat
                    outputSampleRate = outputFormat.getIntOrDefault(MediaFormat.KEY_SAMPLE_RATE, outputSampleRate)
                    outputChannelCount = outputFormat.getIntOrDefault(MediaFormat.KEY_CHANNEL_COUNT, outputChannelCount)
                }
            }

            val rawPcm = outputBuffer.toByteArray()
            require(rawPcm.isNotEmpty()) { "decoded pcm is empty" }
            // Multichannel output is reduced to one channel by downmixToMono16.
            val mono = if (outputChannelCount > 1) {
                downmixToMono16(rawPcm, outputChannelCount)
            } else {
                rawPcm
            }
            return DecodedAudio(
                pcm16Mono = mono,
                sampleRate = outputSampleRate
            )
        } finally {
            // Each release is wrapped separately, so a failure in one step still lets the
            // remaining ones run.
            runCatching { codec?.stop() }
            runCatching { codec?.release() }
            runCatching { extractor.release() }
            runCatching { outputBuffer.close() }
        }
    }

    /**
     * Picks the MediaExtractor data-source call that matches the prefix of the source string.
     */
    private fun setExtractorSource(
        extractor: MediaExtractor,
        source: String
    ) {
        val target = source.trim()
        require(target.isNotBlank()) { "audio source is blank" }
        when {
            target.startsWith("content://") -> {
                val context = AppEnv.appContext()
                val uri = Uri.parse(target)
                // use closes the descriptor once setDataSource returns.
                val fd = context.contentResolver.openAssetFileDescriptor(uri, "r")
                    ?: throw IllegalStateException("failed to open content uri")
                fd.use { afd ->
                    extractor.setDataSource(afd.fileDescriptor, afd.startOffset, afd.length)
                }
            }

            target.startsWith("file://") -> {
                val parsed = Uri.parse(target)
                extractor.setDataSource(parsed.path.orEmpty())
            }

            target.startsWith("/") -> {
                extractor.setDataSource(target)
            }

            target.startsWith("http://") || target.startsWith("https://") -> {
                // Remote URLs are opened with an empty header map.
                extractor.setDataSource(target, HashMap())
            }

            else -> {
                extractor.setDataSource(target)
            }
        }
    }

    /**
     * Returns the index of the first track whose MIME type starts with "audio/", or -1 if there is
     * none.
     */
    private fun findAudioTrack(extractor: MediaExtractor): Int {
        for (index in 0 until extractor.trackCount) {
            val format = extractor.getTrackFormat(index)
            val mime = format.getString(MediaFormat.KEY_MIME).orEmpty()
            if (mime.startsWith("audio/")) {
                return index
            }
        }
        return -1
    }

    /**
     * Keeps only channel 0 of each interleaved frame instead of averaging the channels. For stereo
     * bytes L0 L1 R0 R1, only L0 L1 are kept. A trailing partial frame is dropped.
     */
    private fun downmixToMono16(
        interleaved: ByteArray,
        channelCount: Int
    ): ByteArray {
        if (channelCount <= 1) return interleaved
        val bytesPerSample = 2
        val frameSize = channelCount * bytesPerSample
        // Input shorter than one whole frame is returned unchanged.
        if (interleaved.size < frameSize) return interleaved

        val frames = interleaved.size / frameSize
        val out = ByteArray(frames * bytesPerSample)
        val channelToPick = 0
        for (frame in 0 until frames) {
            val inOffset = frame * frameSize + channelToPick * bytesPerSample
            val outOffset = frame * bytesPerSample
            out[outOffset] = interleaved[inOffset]
            out[outOffset + 1] = interleaved[inOffset + 1]
        }
        return out
    }

    /**
     * Returns the default when the key is missing or when getInteger throws.
     */
    private fun MediaFormat.getIntOrDefault(
        key: String,
        defaultValue: Int
    ): Int {
        return if (containsKey(key)) {
            runCatching { getInteger(key) }.getOrDefault(defaultValue)
        } else {
            defaultValue
        }
    }
}
