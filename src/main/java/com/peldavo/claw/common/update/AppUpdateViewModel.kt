/*
 * Runs the in-app update flow as Compose-observable state: it checks for a newer version, decides
 * whether to show the update dialog, downloads and verifies the APK through AppUpdateService, then
 * launches the installer. A check runs first and fills updateManifest along with any earlier
 * download that can be reused. downloadOrInstall then either installs that file or starts a
 * download, whose progress and stage callbacks write straight into the observable fields. A
 * generation counter and a user-cancel flag keep a stale or cancelled job from touching state
 * owned by a newer one. Versions already auto-prompted sit in a companion set shared by all
 * instances.
 */
package com.peldavo.claw.common.update

import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.viewModelScope
import com.peldavo.claw.R
import com.peldavo.claw.common.base.BaseViewModel
import com.peldavo.claw.common.i18n.L10n
import java.io.File
import java.util.Locale
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import okhttp3.Call

class AppUpdateViewModel : BaseViewModel() {
    var checking by mutableStateOf(false)
        private set

    var updateManifest by mutableStateOf<AppUpdateManifest?>(null)
        private set

    var currentVersion by mutableStateOf("")
        private set

    var downloading by mutableStateOf(false)
        private set
    var downloadedBytes by mutableStateOf(0L)
        internal set
    /**
     * A value of -1 means the total size is unknown; readableDownloadProgress treats any value at
     * or below zero that way.
     */
    var totalBytes by mutableStateOf(-1L)
        internal set
    var downloadedApkFile by mutableStateOf<File?>(null)
        private set
    var downloadedApkMd5 by mutableStateOf("")
        private set

    var downloadStage by mutableStateOf<AppUpdateDownloadStage?>(null)
        internal set

    /**
     * Set by cancelDownload before it cancels anything, so the download job's failure branch can
     * tell a user cancel from a real error and stay silent.
     */
    private var userCancelledDownload = false
    private var downloadJob: Job? = null
    private var activeDownloadCall: Call? = null
    /**
     * Incremented by every startDownload call; a finishing job compares the value it captured
     * against this one to learn whether a newer download has started since.
     */
    private var downloadGeneration = 0

    fun autoCheckOnHomeEnter(context: Context) {
        checkForUpdate(context = context, manual = false)
    }

    fun checkForUpdate(
        context: Context,
        manual: Boolean,
    ) {
        // Skips a check while one is already running or a download is active, so a late result
        // cannot replace the manifest mid-download.
        if (checking || downloading) {
            return
        }
        checking = true
        viewModelScope.launch {
            runCatching {
                AppUpdateService.checkUpdate(context)
            }.onSuccess { result ->
                currentVersion = result.currentVersion
                if (!result.hasUpdate) {
                    if (manual) {
                        emitError(L10n.text(R.string.pages_settings_update_latest))
                    }
                    return@onSuccess
                }
                // If hasUpdate is true but no manifest came back, the check just ends and the
                // dialog state stays as it was.
                val manifest = result.latestManifest ?: return@onSuccess
                val existingDownloadResult =
                    runCatching {
                        AppUpdateService.findReusableDownloadedApk(context, manifest)
                    }.getOrNull()
                // An automatic check shows a version only once unless it is forced, while a manual
                // check always shows it.
                val shouldShowManifest =
                    manual ||
                        manifest.forceUpdate ||
                        !hasAutoPromptedVersion(manifest.currentVersion)
                if (!shouldShowManifest) {
                    return@onSuccess
                }
                updateManifest = manifest
                if (!manual) {
                    markAutoPromptedVersion(manifest.currentVersion)
                }
                downloadedApkFile = existingDownloadResult?.apkFile
                downloadedApkMd5 = existingDownloadResult?.computedMd5.orEmpty()
                if (existingDownloadResult == null) {
                    downloadedBytes = 0L
                    totalBytes = -1L
                } else {
                    // A reused file's length fills both counters so progress reads as complete;
                    // for example, a 12 MB file shows 12 MB / 12 MB (100%).
                    val reusedBytes =
                        existingDownloadResult.apkFile.length().coerceAtLeast(0L)
                    downloadedBytes = reusedBytes
                    totalBytes = reusedBytes
                }
                downloadStage = null
            }.onFailure { throwable ->
                if (manual) {
                    emitError(
                        throwable.message
                            ?.takeIf { it.isNotBlank() }
                            ?: L10n.text(R.string.pages_settings_update_check_failed),
                    )
                }
            }
            // Runs after either branch, because runCatching has already absorbed the exception and
            // return@onSuccess leaves only that lambda.
            checking = false
        }
    }

    fun dismissUpdateDialog() {
        // A forced update or a running download keeps the dialog open.
        if (updateManifest?.forceUpdate == true || downloading) {
            return
        }
        updateManifest = null
    }

    fun downloadOrInstall(context: Context) {
        // An existing file is installed directly; if that file has been deleted, the code falls
        // through to a new download.
        downloadedApkFile
            ?.takeIf { file -> file.exists() }
            ?.let { file ->
                handleInstallResult(
                    AppUpdateService.installDownloadedApk(
                        context = context,
                        apkFile = file,
                    ),
                )
                return
            }
        val manifest = updateManifest ?: return
        startDownload(context, manifest)
    }

    private fun startDownload(
        context: Context,
        manifest: AppUpdateManifest,
    ) {
        if (downloading) {
            return
        }
        downloading = true
        downloadedBytes = 0L
        totalBytes = -1L
        downloadStage = AppUpdateDownloadStage.CONNECTING
        userCancelledDownload = false
        // Captured before launch so this job can later check whether it is still the newest
        // download.
        val generation = ++downloadGeneration
        downloadJob = viewModelScope.launch {
            val downloadResult =
                runCatching {
                    AppUpdateService.downloadAndVerifyApk(
                        context = context,
                        manifest = manifest,
                        onProgress = { downloaded, total ->
                            downloadedBytes = downloaded
                            totalBytes = total
                        },
                        onStageChanged = { stage ->
                            downloadStage = stage
                        },
                        onDownloadCallCreated = { call ->
                            activeDownloadCall = call
                        },
                    )
                }
            // A newer download owns the shared state, so this job leaves it alone.
            if (generation != downloadGeneration) {
                return@launch
            }
            // Only the current generation clears the downloading flag.
            downloading = false
            downloadResult.onSuccess { result ->
                downloadedApkFile = result.apkFile
                downloadedApkMd5 = result.computedMd5
                // Both counters are set from the final file length rather than from the last
                // progress callback.
                downloadedBytes = result.apkFile.length()
                totalBytes = result.apkFile.length()
                downloadStage = null
                activeDownloadCall = null
                downloadJob = null
                userCancelledDownload = false
                handleInstallResult(
                    AppUpdateService.installDownloadedApk(
                        context = context,
                        apkFile = result.apkFile,
                    ),
                )
            }.onFailure { throwable ->
                activeDownloadCall = null
                downloadJob = null
                downloadStage = null
                // The flag is read and then reset, so the next download starts with it clear.
                val cancelledByUser = userCancelledDownload
                userCancelledDownload = false
                // No message is shown when the user cancelled or when the exception chain looks
                // like a cancellation.
                if (cancelledByUser || throwable.isDownloadCanceled()) {
                    return@onFailure
                }
                emitError(
                    throwable.message
                        ?.takeIf { it.isNotBlank() }
                        ?: L10n.text(R.string.pages_settings_update_download_failed),
                )
            }
        }
    }

    /**
     * Resets state at once instead of waiting for the job. When the cancelled job reaches its
     * failure branch, userCancelledDownload makes it return without an error.
     */
    fun cancelDownload() {
        if (!downloading) {
            return
        }
        userCancelledDownload = true
        activeDownloadCall?.cancel()
        downloadJob?.cancel()
        activeDownloadCall = null
        downloadJob = null
        downloading = false
        downloadStage = null
        downloadedBytes = 0L
        totalBytes = -1L
    }

    /**
     * Only the two listed results produce a message; any other result needs none.
     */
    private fun handleInstallResult(result: AppInstallLaunchResult) {
        when (result) {
            AppInstallLaunchResult.NEED_UNKNOWN_SOURCE_PERMISSION -> {
                emitError(L10n.text(R.string.pages_settings_update_install_permission_hint))
            }

            AppInstallLaunchResult.FAILED -> {
                emitError(L10n.text(R.string.pages_settings_update_install_failed))
            }

            else -> Unit
        }
    }

    fun readableDownloadProgress(): String {
        val total = totalBytes
        // A total at or below zero means the size is unknown, so only the downloaded amount is
        // shown, or a preparing text before any bytes arrive.
        if (total <= 0L) {
            if (downloadedBytes <= 0L) {
                return L10n.text(R.string.pages_settings_update_status_preparing)
            }
            return "${L10n.text(R.string.pages_settings_update_downloaded_size, formatSize(downloadedBytes))}"
        }
        val downloaded = formatSize(downloadedBytes)
        val all = formatSize(total)
        // For example, 5 MB of 20 MB gives 25%. coerceIn keeps the percentage within 0–100 even if
        // the downloaded count exceeds the total.
        val percent = ((downloadedBytes * 100f) / total).coerceIn(0f, 100f).toInt()
        return "$downloaded / $all ($percent%)"
    }

    /**
     * Divides by 1024 until the value drops below 1024 or GB is reached. Values of 10 or more get
     * no decimal place: 1536 bytes gives "1.5 KB" and 15728640 gives "15 MB".
     */
    private fun formatSize(bytes: Long): String {
        if (bytes <= 0L) {
            return "0 B"
        }
        val units = arrayOf("B", "KB", "MB", "GB")
        var value = bytes.toDouble()
        var unitIndex = 0
        while (value >= 1024.0 && unitIndex < units.lastIndex) {
            value /= 1024.0
            unitIndex++
        }
        val text =
            if (value >= 10.0) {
                String.format(Locale.US, "%.0f", value)
            } else {
                String.format(Locale.US, "%.1f", value)
            }
        return "$text ${units[unitIndex]}"
    }

    private fun hasAutoPromptedVersion(version: String): Boolean {
        // Trimming and lowercasing make " V2.0" and "v2.0" count as the same version. Blank
        // versions are never recorded, so they always prompt.
        val normalized = version.trim().lowercase(Locale.ROOT)
        if (normalized.isBlank()) {
            return false
        }
        // The set lives in the companion and is shared by all instances, so access to it is
        // synchronized.
        synchronized(autoPromptedVersions) {
            return autoPromptedVersions.contains(normalized)
        }
    }

    private fun markAutoPromptedVersion(version: String) {
        val normalized = version.trim().lowercase(Locale.ROOT)
        if (normalized.isBlank()) {
            return
        }
        synchronized(autoPromptedVersions) {
            autoPromptedVersions.add(normalized)
        }
    }

    /**
     * Walks the cause chain and matches either spelling in each message, so a cancellation wrapped
     * inside another exception is still recognised.
     */
    private fun Throwable.isDownloadCanceled(): Boolean {
        if (this is CancellationException) {
            return true
        }
        var current: Throwable? = this
        while (current != null) {
            val message = current.message?.lowercase(Locale.ROOT).orEmpty()
            if (message.contains("canceled") || message.contains("cancelled")) {
                return true
            }
            current = current.cause
        }
        return false
    }

    companion object {
        /**
         * Because this set sits in the companion, it outlives any single ViewModel and holds
         * prompted versions for the life of the process.
         */
        private val autoPromptedVersions = linkedSetOf<String>()
    }
}
