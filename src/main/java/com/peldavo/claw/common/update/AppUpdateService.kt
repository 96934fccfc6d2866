/*
 * Fetches a remote JSON update manifest, compares its version with the installed versionName,
 * downloads the APK it names with an MD5 check, and hands the verified file to the system
 * installer. A caller usually goes through checkUpdate, then findReusableDownloadedApk or
 * downloadAndVerifyApk, then installDownloadedApk. Both download paths share one pair of files in
 * the cache directory's app_update folder. Bytes are first written to a .tmp file, and the final
 * file only appears by renaming a .tmp whose MD5 matched. Blocking network and file work runs on
 * Dispatchers.IO, while progress and stage callbacks are switched to Dispatchers.Main.
 */
package com.peldavo.claw.common.update

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.content.FileProvider
import com.peldavo.claw.R
import com.peldavo.claw.common.app.AppConfig
import com.peldavo.claw.common.i18n.L10n
import com.peldavo.claw.common.network.api.HttpClient
import com.peldavo.claw.common.permission.InstallUnknownAppsPermissionHelper
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.io.File
import java.io.FileOutputStream
import java.security.MessageDigest
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Call
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.logging.HttpLoggingInterceptor

/**
 * 应用更新服务：
 * - 拉取远程清单 JSON
 * - 比较版本号并判断是否需要更新
 * - 下载 APK 并做 MD5 校验
 */
object AppUpdateService {

    // 更新清单地址（AppConfig 的 update_manifest_url 设置）：current_version / file_url / file_md5 / upgrade_content / force_update。
    val UPDATE_JSON_URL: String get() = AppConfig.updateManifestUrl
    /**
     * Fixed names mean only one downloaded APK is kept at a time, whatever its version; a newer
     * manifest's MD5 will not match it, so it is deleted and replaced.
     */
    private const val UPDATE_APK_FILE_NAME = "claw-android-update.apk"
    private const val UPDATE_APK_TEMP_FILE_NAME = "claw-android-update.apk.tmp"
    private const val UPDATE_DIR_NAME = "app_update"

    /**
     * Returns the installed versionName, or "0.0.0" when it is blank.
     */
    fun currentAppVersion(context: Context): String = appVersionName(context)

    /**
     * 根据清单地址推断资源目录，再拼接目标文件地址
     * 例如 manifest 为 http://host/app/claw-android-json.json，
     * 则 xxx.zip 的地址会被解析到 http://host/app/xxx.zip。
     */
    fun resolveUpdateDirectoryFileUrl(fileName: String): String {
        val normalizedFileName = fileName.trimStart('/')
        val directoryUrl = UPDATE_JSON_URL.substringBeforeLast('/')
        return "$directoryUrl/$normalizedFileName"
    }

    /**
     * 拉取远程清单并判断是否存在新版本。
     * 当 current_version <= 当前 versionName 时返回 hasUpdate=false。
     */
    suspend fun checkUpdate(context: Context): AppUpdateCheckResult {
        val manifest = fetchRemoteManifest()
        val currentVersion = appVersionName(context)
        // Only a strictly newer remote version counts: "1.2.10" against local "1.2.9" compares 10
        // > 9 and returns true, while equal or older versions give false and a null
        // latestManifest.
        val hasUpdate = compareVersion(manifest.currentVersion, currentVersion) > 0
        return AppUpdateCheckResult(
            hasUpdate = hasUpdate,
            currentVersion = currentVersion,
            latestManifest = if (hasUpdate) manifest else null,
        )
    }

    /**
     * 下载远程清单 JSON（通常为 claw-android-json.json）。
     */
    suspend fun fetchRemoteManifest(): AppUpdateManifest = withContext(Dispatchers.IO) {
        val request = Request.Builder()
            .url(UPDATE_JSON_URL)
            .get()
            .build()
        // execute() blocks, which is why this body runs on Dispatchers.IO; network exceptions
        // propagate to the caller unchanged.
        val response = updateHttpClient.newCall(request).execute()
        if (!response.isSuccessful) {
            response.close()
            throw IllegalStateException(L10n.text(R.string.common_update_manifest_fetch_failed_code, response.code))
        }

        // The whole body is read into a string before closing; a missing body becomes "" and fails
        // the blank check below.
        val raw = response.body?.string().orEmpty()
        response.close()
        if (raw.isBlank()) {
            throw IllegalStateException(L10n.text(R.string.common_update_manifest_body_empty))
        }
        // Non-JSON or non-object input throws from Gson inside parseManifest rather than returning
        // a partial manifest.
        parseManifest(raw)
    }

    /**
     * 下载 APK 到私有目录并进行 MD5 校验。
     * 流程：
     * 1) 若目标 APK 已存在且 MD5 命中，直接返回
     * 2) 否则下载到 .tmp，并实时计算 MD5
     * 3) MD5 通过后再 rename 到正式文件名
     */
    suspend fun downloadAndVerifyApk(
        context: Context,
        manifest: AppUpdateManifest,
        onProgress: (downloadedBytes: Long, totalBytes: Long) -> Unit,
        onStageChanged: (AppUpdateDownloadStage) -> Unit = {},
        onDownloadCallCreated: (Call) -> Unit = {},
    ): AppUpdateDownloadResult = withContext(Dispatchers.IO) {
        val url = manifest.fileUrl.trim()
        // Normalized to lowercase so it matches toMd5Hex output; the comparisons below also ignore
        // case.
        val expectedMd5 = manifest.fileMd5.trim().lowercase(Locale.ROOT)
        if (url.isBlank()) {
            throw IllegalStateException(L10n.text(R.string.common_update_manifest_missing_download_url))
        }
        if (expectedMd5.isBlank()) {
            throw IllegalStateException(L10n.text(R.string.common_update_manifest_missing_md5))
        }

        val target = resolveTargetFiles(context)
        val targetFile = target.finalFile
        val tempFile = target.tempFile
        // A .tmp left by an interrupted earlier run is removed first, so FileOutputStream always
        // starts writing into a fresh file.
        if (tempFile.exists()) {
            tempFile.delete()
        }

        // When the stored APK already matches, no request is made; callers still see VERIFYING and
        // a full progress of (length, length). A mismatching file has already been deleted inside
        // verifyExistingApk.
        val cachedResult = verifyExistingApk(targetFile, expectedMd5)
        if (cachedResult != null) {
            withContext(Dispatchers.Main) {
                onStageChanged(AppUpdateDownloadStage.VERIFYING)
                val length = cachedResult.apkFile.length().coerceAtLeast(0L)
                onProgress(length, length)
            }
            return@withContext cachedResult
        }
        // Still reached when hashing the existing file threw, because verifyExistingApk then
        // returns null without deleting it.
        if (targetFile.exists()) {
            targetFile.delete()
        }

        withContext(Dispatchers.Main) {
            onStageChanged(AppUpdateDownloadStage.CONNECTING)
        }

        try {
            val request = Request.Builder()
                .url(url)
                .get()
                .build()
            val call = updateHttpClient.newCall(request)
            // Called on the IO thread before execute(), so the caller can keep the Call and cancel
            // it; the resulting IOException reaches the catch below, which removes the .tmp.
            onDownloadCallCreated(call)
            val response = call.execute()
            if (!response.isSuccessful) {
                response.close()
                throw IllegalStateException(L10n.text(R.string.common_update_apk_download_failed_code, response.code))
            }

            val body = response.body
            if (body == null) {
                response.close()
                throw IllegalStateException(L10n.text(R.string.common_update_apk_download_failed_empty_body))
            }

            // contentLength() is -1 when the server sends no length, so callbacks may receive -1
            // as the total.
            val totalBytes = body.contentLength().coerceAtLeast(-1L)
            var downloadedBytes = 0L
            // Hashing the same bytes as they are written gives the file's MD5 without reading it a
            // second time.
            val digest = MessageDigest.getInstance("MD5")

            withContext(Dispatchers.Main) {
                onStageChanged(AppUpdateDownloadStage.DOWNLOADING)
                onProgress(downloadedBytes, totalBytes)
            }
            body.byteStream().use { input ->
                FileOutputStream(tempFile).use { output ->
                    val buffer = ByteArray(8192)
                    while (true) {
                        val read = input.read(buffer)
                        if (read < 0) break
                        if (read == 0) continue
                        output.write(buffer, 0, read)
                        digest.update(buffer, 0, read)
                        downloadedBytes += read
                        // Copied into vals so the Main-thread lambda sees the count for this chunk
                        // rather than the mutable var.
                        val currentDownloaded = downloadedBytes
                        val currentTotal = totalBytes
                        // One Main-thread switch per read of up to 8192 bytes: a 50 MiB file means
                        // at least 6,400 progress callbacks.
                        withContext(Dispatchers.Main) {
                            onProgress(currentDownloaded, currentTotal)
                        }
                    }
                    output.flush()
                    // Repeats the final totals once after the loop, so listeners get a last update
                    // even if the body was empty.
                    withContext(Dispatchers.Main) {
                        onProgress(downloadedBytes, totalBytes)
                    }
                }
            }
            response.close()

            withContext(Dispatchers.Main) {
                onStageChanged(AppUpdateDownloadStage.VERIFYING)
            }
            val actualMd5 = toMd5Hex(digest.digest())
            if (!actualMd5.equals(expectedMd5, ignoreCase = true)) {
                // A mismatched file is never renamed, so a bad download can never become the
                // reusable final APK.
                tempFile.delete()
                throw IllegalStateException(L10n.text(R.string.common_update_apk_verify_failed_md5_mismatch))
            }

            // renameTo reports failure by returning false instead of throwing; the final path was
            // cleared earlier, so it is normally free.
            if (!tempFile.renameTo(targetFile)) {
                throw IllegalStateException(L10n.text(R.string.common_update_apk_save_failed))
            }
            AppUpdateDownloadResult(
                apkFile = targetFile,
                computedMd5 = actualMd5,
            )
        } catch (throwable: Throwable) {
            // Every failure here, whether HTTP, I/O, cancellation, MD5 or rename, deletes the
            // partial file and rethrows the original throwable.
            if (tempFile.exists()) {
                tempFile.delete()
            }
            throw throwable
        }
    }

    /**
     * 在启动下载前先做一次本地 APK 预检，若缓存文件可复用则直接返回结果。
     * 同时会顺手清理旧的 .tmp 临时文件，避免残留占用。
     */
    suspend fun findReusableDownloadedApk(
        context: Context,
        manifest: AppUpdateManifest,
    ): AppUpdateDownloadResult? = withContext(Dispatchers.IO) {
        val expectedMd5 = manifest.fileMd5.trim().lowercase(Locale.ROOT)
        // With no expected MD5 there is nothing to verify against, so null is returned without
        // touching the disk.
        if (expectedMd5.isBlank()) return@withContext null

        val target = resolveTargetFiles(context)
        if (target.tempFile.exists()) {
            target.tempFile.delete()
        }
        // Returns a result only for a matching final file; a mismatching one is deleted, so a
        // later download starts clean.
        verifyExistingApk(target.finalFile, expectedMd5)
    }

    /**
     * 启动系统安装器。
     * @return 拉起安装页面的结果
     */
    fun installDownloadedApk(context: Context, apkFile: File): AppInstallLaunchResult {
        // Checks run in order: file, signature, URI, then permission, so an invalid file reports
        // FAILED rather than asking for the unknown-sources permission.
        if (!apkFile.exists() || !apkFile.isFile) return AppInstallLaunchResult.FAILED
        // Any PackageManager exception while reading the archive is treated as a mismatch.
        val signedByCurrentApp = runCatching { isSignedAsCurrentApp(context, apkFile) }.getOrDefault(false)
        if (!signedByCurrentApp) return AppInstallLaunchResult.FAILED
        val apkUri = runCatching {
            // The authority must match a FileProvider declared as packageName + ".fileprovider"
            // whose paths cover this cache directory; otherwise getUriForFile throws and the
            // result is FAILED.
            FileProvider.getUriForFile(
                context,
                "${context.packageName}.fileprovider",
                apkFile,
            )
        }.getOrNull() ?: return AppInstallLaunchResult.FAILED

        if (InstallUnknownAppsPermissionHelper.isRequiredAndNotGranted(context)) {
            return AppInstallLaunchResult.NEED_UNKNOWN_SOURCE_PERMISSION
        }

        val intent = Intent(Intent.ACTION_VIEW).apply {
            setDataAndType(apkUri, APK_MIME_TYPE)
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            // The read grant lets the installer activity open the content URI, which this app
            // owns.
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            putExtra(EXTRA_NOT_UNKNOWN_SOURCE, true)
            putExtra(EXTRA_INSTALLER_PACKAGE_NAME, context.packageName)
        }
        // Any exception from startActivity, such as no matching activity, maps to FAILED instead
        // of propagating.
        val started = runCatching {
            context.startActivity(intent)
        }.isSuccess
        return if (started) AppInstallLaunchResult.STARTED else AppInstallLaunchResult.FAILED
    }

    /**
     * 更新链路复用独立 client：
     * 1) 沿用全局网络配置
     * 2) 移除 HttpLoggingInterceptor
     */
    private val updateHttpClient: OkHttpClient by lazy {
        // Built lazily on first use from the shared client's builder, so it keeps that
        // configuration with only the logging interceptor removed.
        HttpClient.instance.newBuilder()
            .apply {
                interceptors().removeAll { it is HttpLoggingInterceptor }
            }
            .build()
    }

    /** 解析并校验更新清单，确保必填字段完整。 */
    private fun parseManifest(rawJson: String): AppUpdateManifest {
        // Gson throws JsonSyntaxException for malformed text, and asJsonObject throws
        // IllegalStateException when the top level is not an object.
        val payload = JsonParser.parseString(rawJson).asJsonObject
        // The first alias with a non-blank primitive value wins:
        // {"current_version":"","version":"1.3"} yields "1.3".
        val currentVersion = payload.stringField(
            "current_version",
            "currentVersion",
            "latest_version",
            "latestVersion",
            "version",
        )
        val releaseNotes = payload.stringField(
            "upgrade_content",
            "upgradeContent",
            "release_notes",
            "releaseNotes",
            "content",
        )
        val fileMd5 = payload.stringField("file_md5", "fileMd5", "md5")
        val fileUrl = payload.stringField(
            "file_url",
            "fileUrl",
            "url",
            "download_url",
            "downloadUrl",
        )
        // A missing force flag defaults to false.
        val forceUpdate = payload.boolField("force_update", "is_force_update", "forceUpdate")
        if (currentVersion.isBlank()) {
            throw IllegalStateException(L10n.text(R.string.common_update_manifest_missing_current_version))
        }
        if (fileMd5.isBlank()) {
            throw IllegalStateException(L10n.text(R.string.common_update_manifest_missing_file_md5))
        }
        if (fileUrl.isBlank()) {
            throw IllegalStateException(L10n.text(R.string.common_update_manifest_missing_file_url))
        }
        return AppUpdateManifest(
            currentVersion = currentVersion,
            upgradeContent = releaseNotes,
            fileMd5 = fileMd5,
            fileUrl = fileUrl,
            forceUpdate = forceUpdate,
        )
    }

    /** 校验 APK 包名与签名证书是否与当前已安装应用一致。 */
    private fun isSignedAsCurrentApp(context: Context, apkFile: File): Boolean {
        val pm = context.packageManager
        // API 28 and above compare SigningInfo certificates; older versions fall back to the
        // deprecated signatures array.
        if (Build.VERSION.SDK_INT >= 28) {
            val archive = pm.getPackageArchiveInfo(apkFile.absolutePath, PackageManager.GET_SIGNING_CERTIFICATES)
                ?: return false
            if (archive.packageName != context.packageName) return false
            val archiveSigning = archive.signingInfo ?: return false
            // With one signer, the history includes earlier certificates after key rotation, so an
            // APK whose lineage contains the installed certificate still passes.
            val archiveCerts = (if (archiveSigning.hasMultipleSigners()) {
                archiveSigning.apkContentsSigners
            } else {
                archiveSigning.signingCertificateHistory
            })?.toSet().orEmpty()
            @Suppress("DEPRECATION")
            val installed = pm.getPackageInfo(context.packageName, PackageManager.GET_SIGNING_CERTIFICATES)
            val installedCerts = installed.signingInfo?.apkContentsSigners?.toSet().orEmpty()
            // Every installed certificate must appear in the archive set, and an empty installed
            // set always fails.
            return installedCerts.isNotEmpty() && archiveCerts.containsAll(installedCerts)
        }
        @Suppress("DEPRECATION")
        val archive = pm.getPackageArchiveInfo(apkFile.absolutePath, PackageManager.GET_SIGNATURES)
            ?: return false
        if (archive.packageName != context.packageName) return false
        @Suppress("DEPRECATION")
        val installed = pm.getPackageInfo(context.packageName, PackageManager.GET_SIGNATURES)
        @Suppress("DEPRECATION")
        val archiveSigs = archive.signatures?.toSet().orEmpty()
        @Suppress("DEPRECATION")
        val installedSigs = installed.signatures?.toSet().orEmpty()
        // Before API 28 the two signature sets must be exactly equal.
        return installedSigs.isNotEmpty() && archiveSigs == installedSigs
    }

    private fun appVersionName(context: Context): String {
        // API 33 added the PackageInfoFlags overload, and the int-flag form is deprecated from
        // then on.
        val packageInfo = if (Build.VERSION.SDK_INT >= 33) {
            context.packageManager.getPackageInfo(
                context.packageName,
                PackageManager.PackageInfoFlags.of(0),
            )
        } else {
            @Suppress("DEPRECATION")
            context.packageManager.getPackageInfo(context.packageName, 0)
        }
        val versionName = packageInfo.versionName.orEmpty()
        // A blank versionName becomes "0.0.0", so any remote version with a non-zero number
        // segment is treated as newer.
        return versionName.ifBlank { "0.0.0" }
    }

    /**
     * 语义化版本比较：
     * - 提取版本字符串中的数字段
     * - 逐段比较大小，缺失段按 0 处理
     */
    private fun compareVersion(left: String, right: String): Int {
        // Only digit runs matter: "v1.2-beta3" becomes [1, 2, 3], and "1.2" against "1.2.0"
        // returns 0 because the missing segment counts as 0.
        val leftParts = numericSegments(left)
        val rightParts = numericSegments(right)
        val maxSize = maxOf(leftParts.size, rightParts.size)
        for (i in 0 until maxSize) {
            val l = leftParts.getOrElse(i) { 0 }
            val r = rightParts.getOrElse(i) { 0 }
            if (l > r) return 1
            if (l < r) return -1
        }
        return 0
    }

    private fun numericSegments(version: String): List<Int> {
        return Regex("""\d+""")
            .findAll(version)
            .mapNotNull { it.value.toIntOrNull() }
            .toList()
    }

    /** 解析更新 APK 目标路径（缓存目录 + app_update 子目录）。 */
    private fun resolveTargetFiles(context: Context): UpdateApkTargetFiles {
        // externalCacheDir is null when external storage is unavailable, so the internal cache is
        // used instead; mkdirs on an existing folder is harmless.
        val baseDir = context.externalCacheDir ?: context.cacheDir
        val updateDir = File(baseDir, UPDATE_DIR_NAME).apply { mkdirs() }
        return UpdateApkTargetFiles(
            finalFile = File(updateDir, UPDATE_APK_FILE_NAME),
            tempFile = File(updateDir, UPDATE_APK_TEMP_FILE_NAME),
        )
    }

    /**
     * 已存在 APK 校验：
     * - 若 MD5 命中，返回可直接复用的结果
     * - 若 MD5 不匹配，删除旧文件后返回 null
     * - 若校验异常，返回 null
     */
    private fun verifyExistingApk(apkFile: File, expectedMd5: String): AppUpdateDownloadResult? {
        if (!apkFile.exists() || !apkFile.isFile) return null
        // A read failure returns null and leaves the file in place.
        val actualMd5 = runCatching { computeFileMd5(apkFile) }.getOrNull() ?: return null
        if (!actualMd5.equals(expectedMd5, ignoreCase = true)) {
            apkFile.delete()
            return null
        }
        return AppUpdateDownloadResult(
            apkFile = apkFile,
            computedMd5 = actualMd5,
        )
    }

    /** 计算本地 APK 的 MD5，用于与远程清单比较。 */
    private fun computeFileMd5(file: File): String {
        val digest = MessageDigest.getInstance("MD5")
        file.inputStream().use { input ->
            val buffer = ByteArray(8192)
            while (true) {
                val read = input.read(buffer)
                if (read < 0) break
                if (read == 0) continue
                digest.update(buffer, 0, read)
            }
        }
        // Yields 32 lowercase hex characters, the same form as the normalized expected value.
        return toMd5Hex(digest.digest())
    }

    private fun toMd5Hex(bytes: ByteArray): String {
        val builder = StringBuilder(bytes.size * 2)
        bytes.forEach { byte ->
            builder.append(String.format(Locale.US, "%02x", byte))
        }
        return builder.toString()
    }

    private fun JsonObject.stringField(vararg keys: String): String {
        keys.forEach { key ->
            val value = get(key) ?: return@forEach
            // JSON null values, nested objects and arrays are skipped in favor of the next alias.
            if (value.isJsonNull || !value.isJsonPrimitive) return@forEach
            val text = value.asString.trim()
            if (text.isNotBlank()) return text
        }
        return ""
    }

    private fun JsonObject.boolField(vararg keys: String): Boolean {
        keys.forEach { key ->
            val value = get(key) ?: return@forEach
            if (value.isJsonNull || !value.isJsonPrimitive) return@forEach
            val primitive = value.asJsonPrimitive
            // The first primitive found decides the result even when it is false:
            // {"force_update":"no","forceUpdate":true} returns false.
            when {
                primitive.isBoolean -> return primitive.asBoolean
                primitive.isNumber -> return primitive.asInt != 0
                primitive.isString -> {
                    val text = primitive.asString.trim().lowercase(Locale.ROOT)
                    // Only "1", "true", "yes" and "y" are true after trimming and lowercasing; any
                    // other string is false.
                    return text == "1" || text == "true" || text == "yes" || text == "y"
                }
            }
        }
        return false
    }

    /** APK 最终落盘路径与 .tmp 临时路径。 */
    private data class UpdateApkTargetFiles(
        val finalFile: File,
        val tempFile: File,
    )

    // APK 安装触发相关常量：
    // - APK_MIME_TYPE 用于拉起系统安装器
    // - EXTRA_* 为安装 Intent 附带的额外参数
    private const val APK_MIME_TYPE = "application/vnd.android.package-archive"
    /**
     * Extra keys put on the install Intent, along with this app's package name.
     */
    private const val EXTRA_NOT_UNKNOWN_SOURCE = "android.intent.extra.NOT_UNKNOWN_SOURCE"
    private const val EXTRA_INSTALLER_PACKAGE_NAME = "android.intent.extra.INSTALLER_PACKAGE_NAME"

}
