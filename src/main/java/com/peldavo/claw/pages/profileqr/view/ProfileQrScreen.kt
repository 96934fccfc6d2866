/*
 * Renders the current profile's QR page: it reads the profile from ProfileViewModel, derives a
 * user code, turns it into a payload with QrCodePayloadCodec and draws that payload as a
 * ZXing-generated bitmap inside a fixed-height card. While the profile is null or the code is
 * blank, placeholder boxes take the place of the name, the ID row and the code, and both actions
 * below the card stay disabled. The copy, save and scan handlers are built from the same derived
 * values on each composition. copyUserCode holds the clipboard work. saveQrToAlbum holds the
 * MediaStore work and re-encodes the payload through buildQrBitmap instead of reusing the
 * on-screen bitmap.
 */
package com.peldavo.claw.pages.profileqr.view

import android.content.ClipData
import android.content.ClipboardManager
import android.content.ContentValues
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color as AndroidColor
import android.os.Build
import android.provider.MediaStore
import android.widget.Toast
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.peldavo.claw.R
import com.peldavo.claw.common.base.PageWrapper
import com.peldavo.claw.common.storage.QrCodePayloadCodec
import com.peldavo.claw.common.ui.GroupStylePageTopBar
import com.peldavo.claw.common.ui.UniClawToast
import com.peldavo.claw.common.ui.theme.UniClawDesignSpec
import com.peldavo.claw.common.ui.theme.UniClawPageStyle
import com.peldavo.claw.common.ui.theme.dpText
import com.peldavo.claw.common.ui.theme.pageHorizontalPadding
import com.peldavo.claw.common.ui.theme.uniclawClickable
import com.peldavo.claw.common.util.DisplayNameResolver
import com.peldavo.claw.features.auth.AuthState
import com.peldavo.claw.pages.profile.viewmodel.ProfileViewModel
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.common.BitMatrix
import com.google.zxing.qrcode.QRCodeWriter

/**
 * The entry argument matches "scan" only after trimming and ignoring case, so " Scan " counts but
 * "scanner" or an empty string does not; the result is remembered per entry value and only feeds
 * the scan action handler.
 */
@Composable
fun ProfileQrScreen(
    entry: String = "",
    viewModel: ProfileViewModel = viewModel(),
) {
    val hasSession = AuthState.hasSession()
    val context = LocalContext.current
    val fromScan = remember(entry) {
        entry.trim().equals("scan", ignoreCase = true)
    }

    // Keyed on hasSession, so a refresh is requested on first composition with a session and again
    // whenever the flag turns true; with no session no refresh is requested.
    LaunchedEffect(hasSession) {
        if (hasSession) {
            viewModel.refresh()
        }
    }

    val profile = viewModel.profile
    val isProfileReady = profile != null
    // Prefer the user code, fall back to the profile id.
    val userCode = profile?.userCode
        ?.takeIf { it.isNotBlank() }
        ?: profile?.id?.takeIf { it.isNotBlank() }.orEmpty()
    // Stays empty while the profile is null, because the card then shows the loading header
    // instead of the name. Otherwise the resolver gets the nickname, the derived code in two
    // positions and the raw id, with a null nickname or id passed as an empty string.
    val displayName = when {
        profile == null -> ""
        else -> DisplayNameResolver.resolveDisplayName(
            profile.nickname.orEmpty(),
            userCode,
            profile.id.orEmpty(),
            userCode,
        )
    }
    // A blank code yields an empty payload, which turns actionEnabled off and keeps the loading
    // code box on screen. For example, a loaded profile whose userCode and id are both blank shows
    // its name but never a QR image.
    val qrContent = if (userCode.isBlank()) {
        ""
    } else {
        QrCodePayloadCodec.buildUserPayload(userCode)
    }
    // getSystemService can return null; copyUserCode then skips setting the clip but still shows
    // the toast.
    val clipboardManager = context.getSystemService(ClipboardManager::class.java)
    // Resolved here during composition because stringResource can only run inside a composable,
    // while the copy handler runs later on click.
    val codeCopySuccess = stringResource(R.string.common_copy_success)
    val actionEnabled = qrContent.isNotBlank()
    // One colour is shared by both action labels, so they dim and brighten together with
    // actionEnabled.
    val actionTextColor = if (actionEnabled) {
        UniClawDesignSpec.Colors.textPrimary
    } else {
        UniClawDesignSpec.Colors.textPlaceholder
    }

    PageWrapper(viewModel = viewModel) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .background(UniClawPageStyle.pageBackground),
        ) {
            GroupStylePageTopBar(
                title = stringResource(R.string.pages_profile_qr_title),
                onBackClick = ProfileQrBackAction,
                dividerColor = UniClawPageStyle.topBarDivider,
            )

            // The handlers are rebuilt on each recomposition, so they always capture the current
            // userCode, payload and context.
            ProfileQrCard(
                isProfileReady = isProfileReady,
                displayName = displayName,
                userCode = userCode,
                qrContent = qrContent,
                actionEnabled = actionEnabled,
                onCopyUserCode = ProfileQrCopyUserCodeAction(userCode, clipboardManager, context, codeCopySuccess),
            )

            ProfileQrActions(
                enabled = actionEnabled,
                actionTextColor = actionTextColor,
                onSaveClick = ProfileQrSaveAction(context, qrContent),
                onScanClick = ProfileQrBackOrScanAction(fromScan),
            )
        }
    }
}

/**
 * Returns before touching the clipboard or showing a toast when the code is blank, so a tap before
 * the profile loads has no visible effect.
 */
internal fun copyUserCode(
    userCode: String,
    clipboardManager: ClipboardManager?,
    context: Context,
    successText: String,
) {
    if (userCode.isBlank()) return
    // "user_code" is only the clip's description label; the copied text is the code itself.
    clipboardManager?.setPrimaryClip(ClipData.newPlainText("user_code", userCode))
    UniClawToast.show(context, successText, Toast.LENGTH_SHORT)
}

@Composable
private fun ProfileQrCard(
    isProfileReady: Boolean,
    displayName: String,
    userCode: String,
    qrContent: String,
    actionEnabled: Boolean,
    onCopyUserCode: () -> Unit,
) {
    val specificDisplayNameTextStyle = UniClawDesignSpec.Type.headerTitle.copy(
        fontSize = 18.dpText,
        fontWeight = FontWeight.W500,
        lineHeight = 26.dpText,
    )
    // Modifier order matters here. The first horizontal and top padding sit outside the background
    // and border, so they inset the card from the screen edges. The last padding sits inside the
    // border and keeps the content off the card edge. The fixed height keeps the card the same
    // size whether placeholders or real content are shown.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = pageHorizontalPadding)
            .padding(top = 16.dp)
            .height(ProfileQrCardHeight)
            .background(
                color = UniClawPageStyle.cardBackground,
                shape = UniClawPageStyle.defaultCardShape,
            )
            .border(
                width = UniClawPageStyle.hairlineThickness,
                color = UniClawPageStyle.cardStroke,
                shape = UniClawPageStyle.defaultCardShape,
            )
            .padding(horizontal = pageHorizontalPadding),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // Readiness of the profile and of the code are checked separately. A loaded profile with a
        // blank code shows the name and ID row but still the loading code box.
        if (isProfileReady) {
            Text(
                text = displayName,
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = 24.dp),
                color = UniClawDesignSpec.Colors.textPrimary,
                style = specificDisplayNameTextStyle,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                textAlign = TextAlign.Center,
            )

            ProfileQrIdRow(
                userCode = userCode,
                onCopyUserCode = onCopyUserCode,
            )
        } else {
            ProfileQrLoadingHeader()
        }

        if (actionEnabled) {
            QrCodeImage(
                content = qrContent,
                modifier = Modifier
                    .padding(top = 17.dp)
                    .size(ProfileQrCodeSize)
                    .background(UniClawDesignSpec.Colors.bgSurface),
            )
        } else {
            ProfileQrLoadingCode()
        }

        Text(
            text = stringResource(R.string.pages_profile_qr_hint),
            modifier = Modifier.padding(top = 16.dp),
            color = UniClawDesignSpec.Colors.textSecondary,
            style = UniClawDesignSpec.Type.listPreview,
        )
    }
}

@Composable
private fun ProfileQrIdRow(
    userCode: String,
    onCopyUserCode: () -> Unit,
) {
    // Centres the ID text and the copy button as one group; the 196 dp cap on the text makes long
    // codes ellipsize instead of pushing the button off the row.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = 17.dp)
            .height(24.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Center,
    ) {
        Text(
            text = stringResource(
                R.string.pages_friends_id_format,
                userCode,
            ),
            modifier = Modifier.widthIn(max = 196.dp),
            color = UniClawDesignSpec.Colors.textPrimary,
            style = UniClawDesignSpec.Type.listTitle,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            textAlign = TextAlign.Center,
        )

        val copyIconShape = RoundedCornerShape(12.dp)
        // The button is disabled for a blank code; copyUserCode repeats the same check, so either
        // guard alone keeps an empty clip from being set.
        Row(
            modifier = Modifier
                .padding(start = 16.dp)
                .height(24.dp)
                .uniclawClickable(
                    enabled = userCode.isNotBlank(),
                    shape = copyIconShape,
                    onClick = { onCopyUserCode() },
                ),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // An Unspecified tint draws the vector with its own colours instead of recolouring it.
            Icon(
                painter = painterResource(R.drawable.uniclaw_profile_debug_copy_vector),
                contentDescription = stringResource(R.string.common_action_copy),
                modifier = Modifier.size(ProfileQrCopyIconSize),
                tint = Color.Unspecified,
            )

            Text(
                text = stringResource(R.string.common_action_copy),
                modifier = Modifier.padding(start = 4.dp),
                color = UniClawDesignSpec.Colors.textSecondary,
                style = UniClawDesignSpec.Type.listPreview,
                maxLines = 1,
            )
        }
    }
}

/**
 * The skeleton bar heights, 26 dp and 24 dp, match the display name's line height and the ID row's
 * height, so the content below stays in place when the real name and ID appear.
 */
@Composable
private fun ProfileQrLoadingHeader() {
    Box(
        modifier = Modifier
            .padding(top = 24.dp)
            .width(150.dp)
            .height(26.dp)
            .background(
                color = UniClawDesignSpec.Colors.bgSecondary,
                shape = RoundedCornerShape(8.dp),
            ),
    )

    Box(
        modifier = Modifier
            .padding(top = 17.dp)
            .width(220.dp)
            .height(24.dp)
            .background(
                color = UniClawDesignSpec.Colors.bgSecondary,
                shape = RoundedCornerShape(8.dp),
            ),
    )
}

@Composable
private fun ProfileQrLoadingCode() {
    // Uses the same size, top padding and background as the real QR image, so swapping in the code
    // does not move the hint text below it.
    Box(
        modifier = Modifier
            .padding(top = 17.dp)
            .size(ProfileQrCodeSize)
            .background(UniClawDesignSpec.Colors.bgSurface),
        contentAlignment = Alignment.Center,
    ) {
        Box(
            modifier = Modifier
                .width(112.dp)
                .height(12.dp)
                .background(
                    color = UniClawDesignSpec.Colors.bgSecondary,
                    shape = RoundedCornerShape(8.dp),
                ),
        )
    }
}

@Composable
private fun ProfileQrActions(
    enabled: Boolean,
    actionTextColor: Color,
    onSaveClick: () -> Unit,
    onScanClick: () -> Unit,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = 24.dp)
            .height(24.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Center,
    ) {
        // Save and scan share one enabled flag and one colour, so both wait for a non-blank
        // payload.
        Text(
            text = stringResource(R.string.pages_profile_qr_save_album),
            modifier = Modifier.uniclawClickable(
                enabled = enabled,
                shape = RoundedCornerShape(12.dp),
                onClick = onSaveClick,
            ),
            color = actionTextColor,
            style = UniClawDesignSpec.Type.listTitle.copy(
                fontWeight = FontWeight.W400,
            ),
        )

        // A thin vertical divider as wide as the card's border line separates the two action
        // labels.
        Box(
            modifier = Modifier
                .padding(horizontal = 16.dp)
                .width(UniClawPageStyle.hairlineThickness)
                .height(15.dp)
                .background(UniClawDesignSpec.Colors.borderStrong),
        )

        Text(
            text = stringResource(R.string.pages_profile_qr_scan),
            modifier = Modifier.uniclawClickable(
                enabled = enabled,
                shape = RoundedCornerShape(12.dp),
                onClick = onScanClick,
            ),
            color = actionTextColor,
            style = UniClawDesignSpec.Type.listTitle.copy(
                fontWeight = FontWeight.W400,
            ),
        )
    }
}

@Composable
private fun QrCodeImage(
    content: String,
    modifier: Modifier = Modifier,
) {
    // Remembered per content so the 1024-pixel encode runs only when the payload changes, not on
    // every recomposition; Image scales the bitmap down to the 213 dp box.
    val bitmap = remember(content) {
        buildQrBitmap(content, size = 1024)
    }
    // A null bitmap means the content was blank or ZXing could not encode it; the raw payload text
    // is then shown in the same box instead.
    if (bitmap == null) {
        Box(
            modifier = modifier.background(UniClawDesignSpec.Colors.bgSurface),
            contentAlignment = Alignment.Center,
        ) {
            Text(
                text = content,
                color = UniClawDesignSpec.Colors.textPrimary,
                style = UniClawDesignSpec.Type.meta,
            )
        }
        return
    }

    Image(
        bitmap = bitmap.asImageBitmap(),
        contentDescription = null,
        modifier = modifier,
    )
}

/**
 * Returns false when MediaStore refuses the insert. Otherwise it returns true only if the bitmap
 * is built, a stream opens and the PNG compresses; on Android Q and later it also clears the
 * pending flag. The millisecond timestamp in the file name keeps each save's display name
 * distinct.
 */
internal fun saveQrToAlbum(
    context: Context,
    content: String,
): Boolean {
    val resolver = context.contentResolver
    val fileName = "claw_qr_${System.currentTimeMillis()}.png"
    val values = ContentValues().apply {
        put(MediaStore.Images.Media.DISPLAY_NAME, fileName)
        put(MediaStore.Images.Media.MIME_TYPE, "image/png")
        // RELATIVE_PATH and IS_PENDING exist only from API 29, so older versions insert without
        // them and write to the collection's default location.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            put(MediaStore.Images.Media.RELATIVE_PATH, "Pictures/Claw")
            // Keep the entry hidden until the image has been written.
            put(MediaStore.Images.Media.IS_PENDING, 1)
        }
    }

    val imageUri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values) ?: return false
    // Every step that can fail throws inside runCatching, including the check on compress, so any
    // failure reaches the cleanup below instead of escaping to the caller.
    val saveResult = runCatching {
        val bitmap = buildQrBitmap(content, size = 1024)
            ?: throw IllegalStateException("buildQrBitmap failed")

        val output = resolver.openOutputStream(imageUri)
            ?: throw IllegalStateException("openOutputStream failed")
        // use closes the stream even when compress fails; the quality value has no effect for PNG,
        // which is lossless.
        output.use {
            check(bitmap.compress(Bitmap.CompressFormat.PNG, 100, it))
        }

        // Clearing the pending flag is what makes the finished image visible to other apps on Q
        // and later; the update's row count is not checked.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            val doneValues = ContentValues().apply {
                put(MediaStore.Images.Media.IS_PENDING, 0)
            }
            resolver.update(imageUri, doneValues, null, null)
        }
    }
    // Deletes the row inserted above, so a failed save leaves neither an empty nor a pending entry
    // in the album.
    if (saveResult.isFailure) {
        resolver.delete(imageUri, null, null)
    }
    return saveResult.isSuccess
}

/**
 * Returns null for blank content so callers can fall back without calling ZXing. The UTF-8 hint
 * lets non-ASCII payloads encode, and a margin of 1 keeps a one-module quiet zone instead of
 * ZXing's wider default.
 */
private fun buildQrBitmap(
    content: String,
    size: Int = 1024,
): Bitmap? {
    if (content.isBlank()) return null

    val hints = mapOf(
        EncodeHintType.CHARACTER_SET to "UTF-8",
        EncodeHintType.MARGIN to 1,
    )
    // encode throws for content it cannot fit into a QR code; runCatching maps that to null,
    // matching the blank-content case.
    val matrix = runCatching {
        QRCodeWriter().encode(content, BarcodeFormat.QR_CODE, size, size, hints)
    }.getOrNull() ?: return null

    return matrix.toBitmap()
}

/**
 * Fills a row-major ARGB array where pixel (x, y) sits at y * width + x. For a 1024-wide matrix,
 * (3, 2) lands at index 2051. The array holds one int per pixel, so a 1024 by 1024 code uses about
 * 4 MB before the bitmap copies it.
 */
private fun BitMatrix.toBitmap(): Bitmap {
    val width = width
    val height = height
    val pixels = IntArray(width * height)
    for (y in 0 until height) {
        val row = y * width
        for (x in 0 until width) {
            pixels[row + x] = if (get(x, y)) {
                AndroidColor.BLACK
            } else {
                AndroidColor.WHITE
            }
        }
    }
    // setPixels takes width as the stride, which matches the row offset used to fill the array
    // above.
    return Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).apply {
        setPixels(pixels, 0, width, 0, 0, width, height)
    }
}

/**
 * Fixed card height shared by the loading and loaded states.
 */
private val ProfileQrCardHeight = 383.dp

/**
 * Shared by QrCodeImage and ProfileQrLoadingCode so both states occupy the same square.
 */
private val ProfileQrCodeSize = 213.dp
private val ProfileQrCopyIconSize = 20.dp
