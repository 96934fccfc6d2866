package com.peldavo.claw.common.update

import android.app.Application
import android.os.Looper
import com.peldavo.claw.R
import com.peldavo.claw.common.app.AppConfig
import com.peldavo.claw.common.i18n.L10n
import com.peldavo.claw.stubs.UpdateStandInServer
import java.io.File
import java.net.URL
import java.security.MessageDigest
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AppUpdateServiceTest {
    @get:Rule
    val folder = TemporaryFolder()

    private lateinit var app: Application
    private lateinit var server: UpdateStandInServer

    @Before
    fun setUp() {
        app = RuntimeEnvironment.getApplication()
        // The server must listen on the manifest URL's port so the app's requests reach it; a new
        // one starts for each test and is stopped in tearDown.
        server = UpdateStandInServer(folder.root, URL(AppConfig.updateManifestUrl).port).start()
    }

    @After
    fun tearDown() = server.stop()

    /** Puts the APK and the manifest naming it where the manifest setting points. */
    private fun publish(version: String, apk: ByteArray, md5: String) {
        // Only the URL's path is used, so the manifest lands under folder.root at the same
        // relative place the server serves it from.
        val path = URL(AppConfig.updateManifestUrl).path
        val manifest = File(folder.root, path).apply { parentFile!!.mkdirs() }
        File(manifest.parentFile, "claw.apk").writeBytes(apk)
        // Replacing the URL's last segment points at the claw.apk written beside the manifest.
        val apkUrl = AppConfig.updateManifestUrl.substringBeforeLast('/') + "/claw.apk"
        manifest.writeText(
            """{"current_version":"$version","file_url":"$apkUrl","file_md5":"$md5","upgrade_content":"修复问题","force_update":0}"""
        )
    }

    /** Runs off the main thread while the main looper turns (the download reports progress on Main). */
    private fun download(manifest: AppUpdateManifest): Result<AppUpdateDownloadResult> {
        val call = CoroutineScope(Dispatchers.IO).async {
            // runCatching turns a thrown verification failure into a failed Result, which the
            // second test reads.
            runCatching { AppUpdateService.downloadAndVerifyApk(app, manifest, onProgress = { _, _ -> }) }
        }
        // Blocking the main thread on await would stall the progress callbacks posted to Main, so
        // the Robolectric main looper is idled in a loop until the IO job finishes; the 5ms sleep
        // keeps the loop from spinning.
        while (!call.isCompleted) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(5)
        }
        // The job has already completed here, so runBlocking only unwraps its Result.
        return runBlocking { call.await() }
    }

    /**
     * Lowercase hex with two digits per byte: the byte 0x0a becomes "0a", giving 32 characters for
     * the 16 bytes of MD5.
     */
    private fun md5(bytes: ByteArray) = MessageDigest.getInstance("MD5").digest(bytes).joinToString("") { "%02x".format(it) }

    @Test
    fun newerVersionIsOfferedAndItsApkPassesTheMd5Check() {
        val apk = "claw-apk-1.2.0".toByteArray()
        publish("0.0.0", apk, md5(apk))
        // A published version of 0.0.0 must not count as an update.
        assertFalse(runBlocking { AppUpdateService.checkUpdate(app) }.hasUpdate)

        publish("1.2.0", apk, md5(apk))
        val result = runBlocking { AppUpdateService.checkUpdate(app) }
        assertTrue(result.hasUpdate)
        val manifest = result.latestManifest!!
        assertEquals("1.2.0", manifest.currentVersion)
        assertEquals("修复问题", manifest.upgradeContent)

        val downloaded = download(manifest).getOrThrow()
        assertArrayEquals(apk, downloaded.apkFile.readBytes())
        assertEquals(md5(apk), downloaded.computedMd5)
    }

    @Test
    fun apkWithWrongMd5IsRefusedAndNotKept() {
        // The published md5 is not the APK's own, so verification must fail.
        publish("1.2.0", "claw-apk-1.2.0".toByteArray(), "0".repeat(32))
        val manifest = runBlocking { AppUpdateService.checkUpdate(app) }.latestManifest!!

        val failure = download(manifest).exceptionOrNull()
        assertEquals(L10n.text(R.string.common_update_apk_verify_failed_md5_mismatch), failure?.message)
        // After the mismatch, no downloaded file may be offered for reuse.
        assertNull(runBlocking { AppUpdateService.findReusableDownloadedApk(app, manifest) })
    }
}
