/*
 * Checks TtsGrpcClient.synthesize against a server on the port from AppConfig.ttsBaseUrl, with an
 * Opus decoder registered on Robolectric's MediaCodec shadow. Synthesis yields a duration, a file
 * URL and a local URI, or null for blank text. The decoder must be registered before the first
 * synthesize call, and it is cleared again in teardown.
 */
package com.peldavo.claw.common.network.tts

import android.media.MediaFormat
import android.net.Uri
import com.peldavo.claw.common.app.AppConfig
import com.peldavo.claw.stubs.TtsStandInServer
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowMediaCodec

@RunWith(RobolectricTestRunner::class)
class TtsGrpcClientTest {
    private lateinit var server: TtsStandInServer

    @Before
    fun setUp() {
        // The device's Opus decoder: the stand-in's frames are plain PCM, passed through as they are.
        ShadowMediaCodec.addDecoder(
            MediaFormat.MIMETYPE_AUDIO_OPUS,
            ShadowMediaCodec.CodecConfig(4096, 4096) { input, output -> output.put(input) }
        )
        server = TtsStandInServer(AppConfig.ttsBaseUrl.substringAfterLast(':').toInt()).also { it.start() }
    }

    @After
    fun tearDown() {
        server.stop()
        ShadowMediaCodec.clearCodecs()
    }

    @Test
    fun synthesizedAudioIsSavedAndItsLengthFollowsTheText() {
        // Duration grows with the text: 2 characters give 200 ms and the 9 characters of the
        // longer text, comma included, give 900 ms, which is 100 ms per character.
        val short = runBlocking { TtsGrpcClient.synthesize("你好") }!!
        val long = runBlocking { TtsGrpcClient.synthesize("你好，今天天气很好") }!!
        assertEquals(200L, short.durationMs)
        assertEquals(900L, long.durationMs)
        val wav = File(Uri.parse(long.url).path!!)
        // 44-byte WAV header + 0.9 s of 16-bit mono at 24 kHz.
        assertEquals(44L + 24000 * 2 * 9 / 10, wav.length())
        // The saved WAV file is returned as both url and localUri.
        assertTrue(long.localUri == long.url)
        // Whitespace-only text gives null, not an empty file.
        assertNull(runBlocking { TtsGrpcClient.synthesize("   ") })
    }
}
