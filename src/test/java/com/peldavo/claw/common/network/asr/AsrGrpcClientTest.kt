/*
 * Streams decoded PCM through AsrGrpcClient.recognize to a server started on the port at the end
 * of AppConfig.asrBaseUrl. It checks the recognized text, which reports how many seconds of audio
 * the server received.
 */
package com.peldavo.claw.common.network.asr

import com.peldavo.claw.common.app.AppConfig
import com.peldavo.claw.stubs.AsrStandInServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AsrGrpcClientTest {
    private lateinit var server: AsrStandInServer

    @Before
    fun setUp() {
        // substringAfterLast(':') takes the port, so asrBaseUrl must end in :port with no trailing
        // path.
        server = AsrStandInServer(AppConfig.asrBaseUrl.substringAfterLast(':').toInt()).also { it.start() }
    }

    @After
    fun tearDown() = server.stop()

    @Test
    fun audioIsResampledChunkedAndStreamedToTheRecognizer() {
        // 1.5 s of 8 kHz audio: resampled to the configured 16 kHz, the server still receives 1.5 s.
        val pcm = ByteArray(8000 * 2 * 3 / 2) { (it % 7).toByte() }
        val text = AsrGrpcClient.recognize(AsrGrpcClient.DecodedAudio(pcm, 8000))
        assertEquals("收到 1.5 秒语音", text)
    }
}
