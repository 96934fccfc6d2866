/*
 * Renders a fixed-width chat card for a file attachment, showing a type icon, the file name, its
 * size, its download state and an optional AI-generated disclaimer. FileBubbleCard asks
 * resolveFileTypeIconRes for the icon and caches the result per name and MIME type.
 * resolveFileTypeIconRes tries the extension sets and MIME sets below in a fixed priority order
 * and hands the code check to isCodeMimeType. When isDownloading and downloadFailed are both true,
 * the progress view wins and the retry text is hidden.
 */
package com.peldavo.claw.pages.chat.view

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.PlatformTextStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import com.peldavo.claw.R
import com.peldavo.claw.common.ui.theme.UniClawDesignSpec
import com.peldavo.claw.common.ui.theme.dpText
import com.peldavo.claw.common.util.TimeFormatter
import com.peldavo.claw.pages.chat.model.FileMeta

/**
 * The extension sets are compared with the trimmed, lowercased text after the last dot, so every
 * entry must be lowercase and have no leading dot.
 */
internal val FILE_ICON_IMAGE_EXTENSIONS = setOf(
    "jpg", "jpeg", "png", "gif", "webp", "bmp", "heic", "heif", "svg", "avif"
)
internal val FILE_ICON_VIDEO_EXTENSIONS = setOf(
    "mp4", "mov", "m4v", "3gp", "webm", "mkv", "avi", "wmv", "flv", "mpeg", "mpg"
)
internal val FILE_ICON_AUDIO_EXTENSIONS = setOf(
    "mp3", "wav", "m4a", "aac", "ogg", "flac", "amr", "wma", "opus", "caf"
)
internal val FILE_ICON_DOC_EXTENSIONS = setOf("doc", "docx", "wps", "odt", "rtf")
/**
 * "csv" is matched here, and "text/csv" is also in the XLS MIME set. The spreadsheet branch runs
 * before the text branch, so CSV files get the xls icon.
 */
internal val FILE_ICON_XLS_EXTENSIONS = setOf("xls", "xlsx", "csv", "et", "ods")
internal val FILE_ICON_PPT_EXTENSIONS = setOf("ppt", "pptx", "key", "odp")
internal val FILE_ICON_ARCHIVE_EXTENSIONS = setOf(
    "zip", "rar", "7z", "tar", "gz", "tgz", "bz2", "xz", "lz4", "zst", "cab", "iso"
)
internal val FILE_ICON_TEXT_EXTENSIONS = setOf(
    "txt", "md", "markdown", "log", "json", "xml", "yaml", "yml", "ini", "conf", "toml", "properties"
)
/**
 * The code branch runs before the text branch, so an extension listed here gets the code icon even
 * if its MIME type starts with "text/".
 */
internal val FILE_ICON_CODE_EXTENSIONS = setOf(
    "kt", "kts", "java", "js", "jsx", "ts", "tsx", "py", "go", "rs", "c", "h", "cpp", "cc", "cxx",
    "hpp", "m", "mm", "cs", "php", "rb", "swift", "scala", "lua", "sh", "bash", "zsh", "fish",
    "sql", "html", "htm", "css", "scss", "less", "vue", "svelte", "gradle"
)
internal val FILE_ICON_DOC_MIME_TYPES = setOf(
    "application/msword",
    "application/vnd.openxmlformats-officedocument.wordprocessingml.document",
    "application/vnd.oasis.opendocument.text",
    "application/rtf"
)
internal val FILE_ICON_XLS_MIME_TYPES = setOf(
    "application/vnd.ms-excel",
    "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet",
    "application/vnd.oasis.opendocument.spreadsheet",
    "text/csv"
)
internal val FILE_ICON_PPT_MIME_TYPES = setOf(
    "application/vnd.ms-powerpoint",
    "application/vnd.openxmlformats-officedocument.presentationml.presentation",
    "application/vnd.oasis.opendocument.presentation"
)
internal val FILE_ICON_ARCHIVE_MIME_TYPES = setOf(
    "application/zip",
    "application/x-zip-compressed",
    "application/x-rar-compressed",
    "application/vnd.rar",
    "application/x-7z-compressed",
    "application/gzip",
    "application/x-gzip",
    "application/x-tar",
    "application/x-bzip2",
    "application/x-xz"
)
/**
 * "text/csv" here is caught earlier by the XLS MIME set, so it resolves to the spreadsheet icon.
 */
internal val FILE_ICON_TEXT_MIME_TYPES = setOf(
    "application/json",
    "application/xml",
    "text/markdown",
    "text/plain",
    "text/csv"
)
/**
 * "text/html" and "text/css" sit here, so they get the code icon instead of falling through to the
 * generic "text/" prefix check.
 */
internal val FILE_ICON_CODE_MIME_TYPES = setOf(
    "application/javascript",
    "text/javascript",
    "application/x-javascript",
    "application/typescript",
    "text/typescript",
    "text/x-java-source",
    "text/x-kotlin",
    "text/x-c",
    "text/x-c++src",
    "text/x-shellscript",
    "application/x-shellscript",
    "application/x-sh",
    "text/x-python",
    "application/x-python-code",
    "application/x-httpd-php",
    "text/x-go",
    "text/x-rustsrc",
    "text/x-sql",
    "application/sql",
    "text/html",
    "text/css"
)

/**
 * A null downloadProgress is shown as 0%. When both handlers are null the card takes no touches at
 * all.
 */
@Composable
fun FileBubbleCard(
    fileMeta: FileMeta,
    isDownloading: Boolean = false,
    downloadProgress: Int? = null,
    downloadFailed: Boolean = false,
    onClick: (() -> Unit)? = null,
    onLongPress: (() -> Unit)? = null,
    showAiGeneratedDisclaimer: Boolean = false,
    modifier: Modifier = Modifier
) {
    // Supplies screenWidthDp for the width below. For example, 411dp gives 263.04dp, 320dp gives
    // 204.8dp (raised to 220dp), and 480dp gives 307.2dp (lowered to 286dp).
    val configuration = LocalConfiguration.current
    // Scales with screen width relative to a 375dp reference, clamped to 220..286dp
    val cardWidth = (configuration.screenWidthDp * 240f / 375f).dp.coerceIn(220.dp, 286.dp)
    // One shape is shared by the clip, background and border, so all three use the same 12dp
    // corners.
    val shape = RoundedCornerShape(12.dp)
    // A size of zero or less becomes an empty string, and the size line below then draws a
    // transparent placeholder.
    val fileSize = fileMeta.fileSize.takeIf { it > 0L }?.let(TimeFormatter::formatFileSize).orEmpty()
    // The icon is recomputed only when the name or MIME type changes. Changes to other FileMeta
    // fields reuse the cached resource.
    val fileTypeIconRes = remember(fileMeta.fileName, fileMeta.mimeType) {
        resolveFileTypeIconRes(fileMeta)
    }

    // The clip comes before combinedClickable so the ripple stays inside the rounded corners. The
    // padding comes after it, so the padded edge is also touchable. The bottom padding grows from
    // 10dp to 12dp when the disclaimer is shown.
    Column(
        modifier = modifier
            .width(cardWidth)
            .clip(shape)
            .background(UniClawDesignSpec.Colors.bgSurface, shape)
            .border(width = 0.5.dp, color = UniClawDesignSpec.Colors.borderDefault, shape = shape)
            .let { baseModifier ->
                if (onClick == null && onLongPress == null) {
                    // With no handlers, no clickable modifier is attached, so there is no ripple
                    // or click semantics.
                    baseModifier
                } else {
                    // If only one handler is given, the other gesture is still detected but does
                    // nothing, because of the safe call.
                    baseModifier.combinedClickable(
                        onLongClick = { onLongPress?.invoke() },
                        onClick = { onClick?.invoke() }
                    )
                }
            }
            .padding(
                start = 12.dp,
                top = 10.dp,
                end = 12.dp,
                bottom = if (showAiGeneratedDisclaimer) 12.dp else 10.dp
            ),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Row(
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The icon is decorative, so it has no content description. The name text carries the
            // meaning.
            Image(
                painter = painterResource(fileTypeIconRes),
                contentDescription = null,
                modifier = Modifier.size(44.dp)
            )
            // weight with fill = false lets the column shrink to its content but never grow past
            // the space left by the icon, so long names wrap and then ellipsize.
            Column(
                modifier = Modifier
                    .padding(start = 12.dp)
                    .weight(1f, fill = false),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                Text(
                    text = fileMeta.fileName.ifBlank {
                        // Used when the name is empty or only whitespace.
                        stringResource(R.string.pages_chat_file_unknown_name)
                    },
                    color = UniClawDesignSpec.Colors.textPrimary,
                    style = TextStyle(
                        fontSize = 14.dpText,
                        fontWeight = FontWeight.W400,
                        lineHeight = 22.dpText,
                        platformStyle = PlatformTextStyle(includeFontPadding = false)
                    ),
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis
                )
                // A blank size still draws a single transparent space, so cards with and without a
                // size keep the same height.
                Text(
                    text = fileSize.ifBlank { " " },
                    color = if (fileSize.isBlank()) {
                        Color.Transparent
                    } else {
                        UniClawDesignSpec.Colors.textSecondary
                    },
                    style = TextStyle(
                        fontSize = 10.dpText,
                        fontWeight = FontWeight.W400,
                        lineHeight = 14.dpText,
                        platformStyle = PlatformTextStyle(includeFontPadding = false)
                    ),
                    modifier = Modifier.padding(top = 2.dp)
                )
                // Progress takes precedence: a failed flag is ignored while a download is running.
                if (isDownloading) {
                    // For example, 150 becomes 100, -5 becomes 0 and null becomes 0. The same
                    // clamped value feeds both the label and the bar.
                    val progress = downloadProgress?.coerceIn(0, 100) ?: 0
                    Text(
                        text = stringResource(R.string.pages_chat_file_downloading, progress),
                        color = UniClawDesignSpec.Colors.textLink,
                        style = TextStyle(
                            fontSize = 10.dpText,
                            fontWeight = FontWeight.W400,
                            lineHeight = 14.dpText,
                            platformStyle = PlatformTextStyle(includeFontPadding = false)
                        ),
                        modifier = Modifier.padding(top = 4.dp)
                    )
                    // A value of 42 gives a bar fraction of 0.42.
                    LinearProgressIndicator(
                        progress = { progress / 100f },
                        modifier = Modifier
                            .padding(top = 4.dp)
                            .height(3.dp)
                            .fillMaxWidth(),
                        color = UniClawDesignSpec.Colors.textLink,
                        trackColor = UniClawDesignSpec.Colors.bgSecondary
                    )
                } else if (downloadFailed) {
                    // Shown only when downloadFailed is true and no download is running.
                    Text(
                        text = stringResource(R.string.pages_chat_file_download_retry),
                        color = UniClawDesignSpec.Colors.danger,
                        style = TextStyle(
                            fontSize = 10.dpText,
                            fontWeight = FontWeight.W500,
                            lineHeight = 14.dpText,
                            platformStyle = PlatformTextStyle(includeFontPadding = false)
                        ),
                        modifier = Modifier.padding(top = 4.dp)
                    )
                }
            }
        }
        // Shown below the icon row, and paired with the larger bottom padding set above.
        if (showAiGeneratedDisclaimer) {
            ChatAiGeneratedDisclaimer(Modifier.padding(top = 8.dp))
        }
    }
}

/**
 * The first matching branch wins, and each branch ORs an extension test with a MIME test. For
 * example, "photo.txt" with "image/png" gets the image icon because the image branch comes first.
 * "archive.tar.gz" yields the extension "gz", and a name with no dot yields an empty extension
 * that matches no set.
 */
internal fun resolveFileTypeIconRes(fileMeta: FileMeta): Int {
    val extension = fileMeta.fileName
        .substringAfterLast('.', "")
        .trim()
        .lowercase()
    // Parameters are not removed, so "text/plain; charset=utf-8" fails every set lookup but still
    // matches the "text/" prefix in the text branch.
    val mimeType = fileMeta.mimeType.trim().lowercase()
    return when {
        extension in FILE_ICON_IMAGE_EXTENSIONS || mimeType.startsWith("image/") ->
            R.drawable.uniclaw_team_artifact_icon_image
        extension in FILE_ICON_VIDEO_EXTENSIONS || mimeType.startsWith("video/") ->
            R.drawable.uniclaw_team_artifact_icon_video
        extension in FILE_ICON_AUDIO_EXTENSIONS || mimeType.startsWith("audio/") ->
            R.drawable.uniclaw_team_artifact_icon_voice
        extension == "pdf" || mimeType == "application/pdf" ->
            R.drawable.uniclaw_team_artifact_icon_pdf
        extension in FILE_ICON_DOC_EXTENSIONS || mimeType in FILE_ICON_DOC_MIME_TYPES ->
            R.drawable.uniclaw_team_artifact_icon_doc
        extension in FILE_ICON_XLS_EXTENSIONS || mimeType in FILE_ICON_XLS_MIME_TYPES ->
            R.drawable.uniclaw_team_artifact_icon_xls
        extension in FILE_ICON_PPT_EXTENSIONS || mimeType in FILE_ICON_PPT_MIME_TYPES ->
            R.drawable.uniclaw_team_artifact_icon_ppt
        // The prefix checks also catch archive MIME variants missing from the set, such as
        // subtypes that extend "application/x-7z" or "application/x-tar".
        extension in FILE_ICON_ARCHIVE_EXTENSIONS ||
            mimeType in FILE_ICON_ARCHIVE_MIME_TYPES ||
            mimeType.startsWith("application/x-7z") ||
            mimeType.startsWith("application/x-rar") ||
            mimeType.startsWith("application/x-tar") ||
            mimeType.startsWith("application/x-gzip") ->
            R.drawable.uniclaw_team_artifact_icon_zip
        // This branch runs before the text branch, so "text/x-python" or any other "text/x-" type
        // gets the code icon rather than the text icon.
        extension in FILE_ICON_CODE_EXTENSIONS || isCodeMimeType(mimeType) ->
            R.drawable.uniclaw_team_artifact_icon_code
        extension in FILE_ICON_TEXT_EXTENSIONS ||
            mimeType.startsWith("text/") ||
            mimeType in FILE_ICON_TEXT_MIME_TYPES ->
            R.drawable.uniclaw_team_artifact_icon_text
        else -> R.drawable.uniclaw_team_artifact_icon_other
    }
}

/**
 * The input is expected to be lowercased and trimmed already, as resolveFileTypeIconRes does. This
 * function does no normalising of its own.
 */
internal fun isCodeMimeType(mimeType: String): Boolean {
    // An empty or whitespace MIME type returns false right away, so an extension match is the only
    // way such a file gets the code icon.
    if (mimeType.isBlank()) {
        return false
    }
    // An exact match in the code MIME set settles the answer before the looser prefix rules below
    // are tried.
    if (mimeType in FILE_ICON_CODE_MIME_TYPES) {
        return true
    }
    // Every "text/x-" type counts as code, and so does any "application/x-" type containing
    // "script", "python", "php" or "sql". For example, "application/x-sqlite3" returns true
    // because it contains "sql".
    return mimeType.startsWith("text/x-") ||
        (mimeType.startsWith("application/x-") &&
            (mimeType.contains("script") ||
                mimeType.contains("python") ||
                mimeType.contains("php") ||
                mimeType.contains("sql")))
}
