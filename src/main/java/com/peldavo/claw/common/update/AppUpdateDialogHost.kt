/*
 * Renders an app update prompt from the state held by an AppUpdateViewModel, either as a
 * full-screen modal dialog or as a card anchored to the bottom of the screen. The host composable
 * derives the title, subtitle, button labels and progress fraction from the view model, then
 * passes them as plain values and callbacks to one of two layout composables. Both layouts route
 * the confirm action through a shared guard that can show an install-permission disclosure instead
 * of calling downloadOrInstall. The disclosure flag is local composable state that both
 * presentations share, and the smaller private composables draw the glyph, buttons, subtitle and
 * progress bar.
 */
package com.peldavo.claw.common.update

import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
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
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.PlatformTextStyle
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.DialogProperties
import androidx.compose.ui.window.Dialog
import coil.ImageLoader
import coil.compose.AsyncImage
import coil.decode.SvgDecoder
import com.peldavo.claw.R
import com.peldavo.claw.common.permission.InstallUnknownAppsPermissionHelper
import com.peldavo.claw.common.permission.RuntimePermissionDisclosureDialog
import com.peldavo.claw.common.ui.UniClawToast
import com.peldavo.claw.common.ui.theme.uniclawClickable
import com.peldavo.claw.common.ui.theme.UniClawDesignSpec
import com.peldavo.claw.common.ui.theme.dpText

/**
 * Shows the update prompt of [viewModel] as a modal dialog or, for optional updates,
 * as a bottom card on the home screen.
 */
@Composable
fun AppUpdateDialogHost(
    viewModel: AppUpdateViewModel,
    presentation: AppUpdateDialogPresentation = AppUpdateDialogPresentation.Modal,
    bottomOffset: Dp = 0.dp,
) {
    // The context is captured once and then used by the error toasts, the permission check and the
    // downloadOrInstall call inside the click callbacks.
    val context = LocalContext.current
    // The flag is held with remember rather than rememberSaveable, so an open disclosure is not
    // restored after the composition is recreated.
    var showInstallPermissionDisclosure by remember { mutableStateOf(false) }

    // This effect is launched before the manifest check below, so error toasts keep appearing even
    // when no prompt is shown. Keying it on viewModel restarts the collection only when a
    // different view model instance is passed.
    LaunchedEffect(viewModel) {
        viewModel.errorMessage.collect { message ->
            UniClawToast.show(context, message, Toast.LENGTH_SHORT)
        }
    }

    // With no manifest the host returns early and draws nothing, not even the permission
    // disclosure.
    val manifest = viewModel.updateManifest ?: return
    val forceUpdate = manifest.forceUpdate
    val downloading = viewModel.downloading
    // A fraction is produced only in the DOWNLOADING stage with a known positive total; for
    // example, 5,000,000 of 20,000,000 bytes gives 0.25. The value is clamped to 1 if the
    // downloaded count overshoots the total. In every other case the value is null, which the
    // progress bar draws as an empty track.
    val progress = if (viewModel.downloadStage == AppUpdateDownloadStage.DOWNLOADING && viewModel.totalBytes > 0L) {
        (viewModel.downloadedBytes.toFloat() / viewModel.totalBytes.toFloat()).coerceIn(0f, 1f)
    } else {
        null
    }
    // The connecting and verifying stages show fixed status strings. Every other stage shows the
    // view model's formatted byte progress.
    val downloadingHint = when (viewModel.downloadStage) {
        AppUpdateDownloadStage.CONNECTING -> stringResource(R.string.pages_settings_update_status_connecting)
        AppUpdateDownloadStage.VERIFYING -> stringResource(R.string.pages_settings_update_status_verifying)
        else -> viewModel.readableDownloadProgress()
    }
    // The label switches to the install wording only when the downloaded APK file is non-null and
    // still exists on disk. A deleted file falls back to the update wording.
    val primaryAction = when {
        viewModel.downloadedApkFile?.exists() == true -> stringResource(R.string.pages_settings_update_install_now)
        else -> stringResource(R.string.pages_settings_update_update_now)
    }
    // While a download runs, the secondary button cancels the download; otherwise it is a plain
    // cancel that dismisses the prompt.
    val cancelAction = if (downloading) {
        stringResource(R.string.pages_settings_update_cancel_download)
    } else {
        stringResource(R.string.common_action_cancel)
    }
    val title = if (downloading) {
        stringResource(R.string.pages_settings_update_downloading)
    } else {
        stringResource(R.string.pages_settings_update_popup_title)
    }
    val defaultSubtitle = stringResource(
        R.string.pages_settings_update_popup_subtitle,
        manifest.currentVersion,
    )
    // Update notes that are empty or whitespace-only after trimming fall back to a default
    // subtitle that includes the manifest's current version.
    val subtitle = manifest.upgradeContent
        .trim()
        .ifBlank { defaultSubtitle }

    // A forced update always takes the modal path, even when the caller requests the bottom card.
    // This means a forced prompt can never appear in the dismissible card.
    if (presentation == AppUpdateDialogPresentation.HomeBottomCard && !forceUpdate) {
        AppUpdateHomeBottomCard(
            title = title,
            subtitle = subtitle,
            primaryLabel = primaryAction,
            downloading = downloading,
            downloadingHint = downloadingHint,
            progress = progress,
            bottomOffset = bottomOffset,
            onClose = if (downloading) viewModel::cancelDownload else viewModel::dismissUpdateDialog,
            onConfirm = {
                downloadOrInstallWithDisclosure(viewModel, context) {
                    // The disclosure dialog itself is composed below, next to the card, so that it
                    // reads the same flag.
                    showInstallPermissionDisclosure = true
                }
            },
        )
        if (showInstallPermissionDisclosure) {
            InstallPermissionDisclosure(
                context = context,
                onDismiss = { showInstallPermissionDisclosure = false },
            )
        }
        // Returning here keeps the modal dialog from being composed on top of the bottom card.
        return
    }

    AppUpdateModalDialog(
        title = title,
        subtitle = subtitle,
        confirmText = primaryAction,
        cancelText = cancelAction,
        forceUpdate = forceUpdate,
        downloading = downloading,
        downloadingHint = downloadingHint,
        progress = progress,
        onDismiss = viewModel::dismissUpdateDialog,
        onCancelDownload = viewModel::cancelDownload,
        onConfirm = {
            downloadOrInstallWithDisclosure(viewModel, context) {
                // This is the same flag the card path sets, so the disclosure behaves the same way
                // in both presentations.
                showInstallPermissionDisclosure = true
            }
        },
    )
    if (showInstallPermissionDisclosure) {
        InstallPermissionDisclosure(
            context = context,
            onDismiss = { showInstallPermissionDisclosure = false },
        )
    }
}

/**
 * Explains why the install-unknown-apps permission is needed before sending the user to system
 * settings. On confirm, the dialog closes first and then opens the settings screen. If
 * InstallUnknownAppsPermissionHelper.openSettings returns false, an install-failed toast is shown
 * instead. Dismissing only clears the caller's flag, so no download starts in either case; the
 * user must press confirm again after granting the permission.
 */
@Composable
private fun InstallPermissionDisclosure(
    context: Context,
    onDismiss: () -> Unit,
) {
    RuntimePermissionDisclosureDialog(
        titleRes = R.string.common_permission_install_unknown_apps_title,
        messageRes = R.string.common_permission_install_unknown_apps_update_message,
        onConfirm = {
            onDismiss()
            if (!InstallUnknownAppsPermissionHelper.openSettings(context)) {
                UniClawToast.show(
                    context,
                    context.getString(R.string.pages_settings_update_install_failed),
                    Toast.LENGTH_SHORT,
                )
            }
        },
        onDismiss = onDismiss,
    )
}

/**
 * Shared confirm handler for both presentations. It ignores taps while the view model reports a
 * check in progress. When the install permission is required but not granted, it asks the caller
 * to show the disclosure and does not start the download. Otherwise it delegates to
 * downloadOrInstall, which receives the context.
 */
private fun downloadOrInstallWithDisclosure(
    viewModel: AppUpdateViewModel,
    context: Context,
    onShowInstallPermissionDisclosure: () -> Unit,
) {
    if (viewModel.checking) return
    if (InstallUnknownAppsPermissionHelper.isRequiredAndNotGranted(context)) {
        onShowInstallPermissionDisclosure()
        return
    }
    viewModel.downloadOrInstall(context)
}

/**
 * Full-window modal. Its height and contents depend on two flags: forceUpdate removes every way to
 * dismiss, and downloading swaps the subtitle and buttons for a progress bar and status text.
 */
@Composable
private fun AppUpdateModalDialog(
    title: String,
    subtitle: String,
    confirmText: String,
    cancelText: String,
    forceUpdate: Boolean,
    downloading: Boolean,
    downloadingHint: String,
    progress: Float?,
    onDismiss: () -> Unit,
    onCancelDownload: () -> Unit,
    onConfirm: () -> Unit,
) {
    // Back-dismissal is allowed only for an optional update that is not downloading. A forced or
    // in-progress prompt ignores the back press.
    val canDismissByBack = !forceUpdate && !downloading
    val overlaySource = remember { MutableInteractionSource() }
    val cardSource = remember { MutableInteractionSource() }
    val cardShape = AppUpdateDialogDefaults.cardShape

    // onDismissRequest checks the same flag as dismissOnBackPress, so any other dismiss request
    // that reaches the dialog is also ignored in the blocked states.
    Dialog(
        onDismissRequest = {
            if (canDismissByBack) {
                // This is the same dismiss callback the idle cancel button uses.
                onDismiss()
            }
        },
        properties = DialogProperties(
            dismissOnBackPress = canDismissByBack,
            dismissOnClickOutside = false,
            usePlatformDefaultWidth = false,
        ),
    ) {
        // The scrim and the card both swallow taps so nothing reaches the content behind.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(AppUpdateDialogDefaults.scrimColor)
                .clickable(
                    interactionSource = overlaySource,
                    indication = null,
                    onClick = {},
                ),
            contentAlignment = Alignment.Center,
        ) {
            // The card has a fixed height per state and does not grow with its content, so long
            // update notes must fit the space left by the fixed spacers and buttons.
            Column(
                modifier = Modifier
                    .width(AppUpdateDialogDefaults.modalWidth)
                    .height(
                        when {
                            // A forced download has no cancel button, so it is the shortest state.
                            // An optional download adds a 24dp spacer and the cancel button,
                            // giving 242dp. The idle state holds the subtitle and action buttons,
                            // giving 262dp.
                            downloading && forceUpdate -> 170.dp
                            downloading -> 242.dp
                            else -> 262.dp
                        },
                    )
                    .clip(cardShape)
                    .background(AppUpdateDialogDefaults.surfaceColor)
                    .clickable(
                        interactionSource = cardSource,
                        indication = null,
                        onClick = {},
                    ),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // Less top padding while downloading leaves room for the progress bar and the hint
                // in the shorter card.
                Spacer(Modifier.height(if (downloading) 16.dp else 32.dp))
                AppUpdateDialogGlyph()
                Spacer(Modifier.height(16.dp))
                Text(
                    text = title,
                    modifier = Modifier.width(AppUpdateDialogDefaults.modalTextWidth),
                    color = UniClawDesignSpec.Colors.textPrimary,
                    style = TextStyle(
                        fontSize = 20.dpText,
                        fontWeight = FontWeight.W500,
                        lineHeight = 32.dpText,
                        platformStyle = PlatformTextStyle(includeFontPadding = false),
                    ),
                    textAlign = TextAlign.Center,
                )
                // The gap below the title shrinks from 16dp to 8dp while the progress bar is
                // shown.
                Spacer(Modifier.height(if (downloading) 8.dp else 16.dp))
                if (downloading) {
                    AppUpdateProgressBar(
                        progress = progress,
                        modifier = Modifier.width(AppUpdateDialogDefaults.progressWidth),
                    )
                    Spacer(Modifier.height(4.dp))
                    Text(
                        text = downloadingHint,
                        modifier = Modifier
                            .width(AppUpdateDialogDefaults.modalButtonRowWidth)
                            .align(Alignment.CenterHorizontally),
                        color = UniClawDesignSpec.Colors.textPrimary,
                        style = TextStyle(
                            fontSize = 12.dpText,
                            fontWeight = FontWeight.W400,
                            lineHeight = 18.dpText,
                            platformStyle = PlatformTextStyle(includeFontPadding = false),
                        ),
                        textAlign = TextAlign.Center,
                    )
                    // A forced download offers no cancel button, so the only way out is for the
                    // download to end.
                    if (!forceUpdate) {
                        Spacer(Modifier.height(24.dp))
                        AppUpdateDialogButton(
                            text = cancelText,
                            primary = false,
                            modifier = Modifier.width(160.dp),
                            onClick = onCancelDownload,
                        )
                    }
                    // This bottom spacer mirrors the one in the idle branch, so both states end
                    // with 16dp of padding.
                    Spacer(Modifier.height(16.dp))
                } else {
                    AppUpdateSubtitleText(
                        text = subtitle,
                        color = UniClawDesignSpec.Colors.textPrimary,
                        width = AppUpdateDialogDefaults.modalButtonRowWidth,
                    )
                    Spacer(Modifier.height(24.dp))
                    // A forced update shows a single confirm button and no cancel button. An
                    // optional update shows cancel and confirm side by side.
                    if (forceUpdate) {
                        AppUpdateDialogButton(
                            text = confirmText,
                            primary = true,
                            modifier = Modifier.width(160.dp),
                            onClick = onConfirm,
                        )
                    } else {
                        Row(
                            modifier = Modifier.width(AppUpdateDialogDefaults.modalButtonRowWidth),
                            verticalAlignment = Alignment.CenterVertically,
                            horizontalArrangement = Arrangement.Start,
                        ) {
                            // In the idle state, cancel dismisses the prompt through onDismiss,
                            // not onCancelDownload.
                            AppUpdateDialogButton(
                                text = cancelText,
                                primary = false,
                                modifier = Modifier.width(120.dp),
                                onClick = onDismiss,
                            )
                            Spacer(Modifier.width(8.dp))
                            AppUpdateDialogButton(
                                text = confirmText,
                                primary = true,
                                modifier = Modifier.width(120.dp),
                                onClick = onConfirm,
                            )
                        }
                    }
                    Spacer(Modifier.height(16.dp))
                }
            }
        }
    }
}

/**
 * Non-modal card drawn over the screen content without a scrim or back handling. Its close button
 * either cancels the running download or dismisses the prompt, depending on the callback the host
 * passes. While downloading, it shows progress and has no confirm button.
 */
@Composable
private fun AppUpdateHomeBottomCard(
    title: String,
    subtitle: String,
    primaryLabel: String,
    downloading: Boolean,
    downloadingHint: String,
    progress: Float?,
    bottomOffset: Dp,
    onClose: () -> Unit,
    onConfirm: () -> Unit,
) {
    // Tapping inside the card goes to an empty, indication-free click handler, so the taps do not
    // reach content beneath the card. The outer full-size Box has no click handler, so the area
    // around the card does not catch taps.
    val cardSource = remember { MutableInteractionSource() }
    // The corner radius and height change together with the download state. The downloading card
    // is shorter (210dp against 248dp) because it has no subtitle or confirm button.
    val cardShape = RoundedCornerShape(if (downloading) 24.dp else 20.dp)
    val cardHeight = if (downloading) 210.dp else 248.dp

    Box(
        modifier = Modifier.fillMaxSize(),
        contentAlignment = Alignment.BottomCenter,
    ) {
        // The bottom padding adds the caller's offset to a fixed 22dp; for example, a 56dp offset
        // lifts the card 78dp above the bottom edge. The shadow is applied before the clip so it
        // stays outside the rounded shape.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .padding(start = 20.dp, end = 20.dp, bottom = 22.dp + bottomOffset)
                .height(cardHeight)
                .shadow(
                    elevation = 16.dp,
                    shape = cardShape,
                    clip = false,
                    ambientColor = UniClawDesignSpec.Effect.floatingShadowColor,
                    spotColor = UniClawDesignSpec.Effect.floatingShadowColor,
                )
                .clip(cardShape)
                .background(AppUpdateDialogDefaults.surfaceColor)
                .clickable(
                    interactionSource = cardSource,
                    indication = null,
                    onClick = {},
                ),
            contentAlignment = Alignment.TopStart,
        ) {
            // The close button is declared before the Column, so the Column is drawn over it where
            // they overlap. Its padding keeps it 20dp from the card's top-right corner.
            AppUpdateCloseButton(
                modifier = Modifier
                    .align(Alignment.TopEnd)
                    .padding(top = 20.dp, end = 20.dp),
                onClick = onClose,
            )
            Column(
                modifier = Modifier.fillMaxWidth(),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // Both states start with the same 40dp top gap before the glyph, so the glyph
                // stays in place when the state changes.
                Spacer(Modifier.height(40.dp))
                AppUpdateDialogGlyph()
                // The downloading layout uses a larger title (20 against 18) and a 303dp text
                // width, against 275dp when idle.
                if (downloading) {
                    Spacer(Modifier.height(16.dp))
                    Text(
                        text = title,
                        modifier = Modifier.width(303.dp),
                        color = UniClawDesignSpec.Colors.textPrimary,
                        style = TextStyle(
                            fontSize = 20.dpText,
                            fontWeight = FontWeight.W500,
                            lineHeight = 32.dpText,
                            platformStyle = PlatformTextStyle(includeFontPadding = false),
                        ),
                        textAlign = TextAlign.Center,
                    )
                    Spacer(Modifier.height(8.dp))
                    AppUpdateProgressBar(
                        progress = progress,
                        modifier = Modifier.width(AppUpdateDialogDefaults.progressWidth),
                    )
                    Spacer(Modifier.height(4.dp))
                    Text(
                        text = downloadingHint,
                        modifier = Modifier.width(303.dp),
                        color = UniClawDesignSpec.Colors.textPrimary,
                        style = TextStyle(
                            fontSize = 12.dpText,
                            fontWeight = FontWeight.W400,
                            lineHeight = 18.dpText,
                            platformStyle = PlatformTextStyle(includeFontPadding = false),
                        ),
                        textAlign = TextAlign.Center,
                    )
                    // No action button is shown while downloading; the close button in the corner
                    // is the only control.
                    Spacer(Modifier.height(32.dp))
                } else {
                    // In the idle state the subtitle uses the secondary text colour, unlike the
                    // modal, which uses the primary colour.
                    Spacer(Modifier.height(12.dp))
                    Text(
                        text = title,
                        modifier = Modifier
                            .width(275.dp)
                            .align(Alignment.CenterHorizontally),
                        color = UniClawDesignSpec.Colors.textPrimary,
                        style = TextStyle(
                            fontSize = 18.dpText,
                            fontWeight = FontWeight.W500,
                            lineHeight = 26.dpText,
                            platformStyle = PlatformTextStyle(includeFontPadding = false),
                        ),
                        textAlign = TextAlign.Center,
                    )
                    Spacer(Modifier.height(4.dp))
                    AppUpdateSubtitleText(
                        text = subtitle,
                        color = UniClawDesignSpec.Colors.textSecondary,
                        width = 275.dp,
                    )
                    Spacer(Modifier.height(24.dp))
                    // The single confirm button runs the same permission-guarded handler as the
                    // modal.
                    AppUpdateDialogButton(
                        text = primaryLabel,
                        primary = true,
                        modifier = Modifier.width(160.dp),
                        onClick = onConfirm,
                    )
                    Spacer(Modifier.height(16.dp))
                }
            }
        }
    }
}

/**
 * The outer Box takes the full given width and centres the text block. The Text is capped at that
 * width and start-aligned, so multi-line notes stay left-aligned inside a centred column.
 */
@Composable
private fun AppUpdateSubtitleText(
    text: String,
    color: Color,
    width: Dp,
) {
    Box(
        modifier = Modifier.width(width),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            text = text,
            modifier = Modifier.widthIn(max = width),
            color = color,
            style = TextStyle(
                fontSize = 14.dpText,
                fontWeight = FontWeight.W400,
                lineHeight = 22.dpText,
                platformStyle = PlatformTextStyle(includeFontPadding = false),
            ),
            textAlign = TextAlign.Start,
        )
    }
}

/**
 * Each glyph instance builds its own Coil ImageLoader with an SVG decoder, so the raw vector
 * resource can be decoded. The loader is rebuilt when the context changes.
 */
@Composable
private fun AppUpdateDialogGlyph() {
    val context = LocalContext.current
    val imageLoader = remember(context) {
        ImageLoader.Builder(context)
            .components { add(SvgDecoder.Factory()) }
            .build()
    }
    // Shutting the loader down when it leaves the composition releases the resources of a loader
    // created only for this one image.
    DisposableEffect(imageLoader) {
        onDispose {
            imageLoader.shutdown()
        }
    }
    Box(
        modifier = Modifier.size(AppUpdateDialogDefaults.iconSize),
        contentAlignment = Alignment.TopStart,
    ) {
        // The resource id is passed directly as the model, and no content description is set, so
        // accessibility services skip the glyph.
        AsyncImage(
            model = R.raw.app_update_dialog_version_hint_icon,
            contentDescription = null,
            imageLoader = imageLoader,
            modifier = Modifier.size(AppUpdateDialogDefaults.iconSize),
            contentScale = ContentScale.Fit,
        )
    }
}

/**
 * The close button's touch target is only 16dp, the same as the icon, because no padding is added
 * inside the clickable area.
 */
@Composable
private fun AppUpdateCloseButton(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val shape = RoundedCornerShape(8.dp)
    Box(
        modifier = modifier
            .size(16.dp)
            .clip(shape)
            .uniclawClickable(
                shape = shape,
                onClick = onClick,
            ),
        contentAlignment = Alignment.Center,
    ) {
        // Color.Unspecified disables tinting, so the drawable keeps its own colours.
        Icon(
            painter = painterResource(R.drawable.app_update_dialog_close_icon),
            contentDescription = null,
            modifier = Modifier.size(16.dp),
            tint = Color.Unspecified,
        )
    }
}

/**
 * Pill-shaped button whose colours depend on primary. Only the secondary variant gets a 1dp
 * strong-colour border.
 */
@Composable
private fun AppUpdateDialogButton(
    text: String,
    primary: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val shape = RoundedCornerShape(32.dp)
    val containerColor = if (primary) {
        UniClawDesignSpec.Colors.buttonBgPrimary
    } else {
        UniClawDesignSpec.Colors.buttonBgSecondary
    }
    val textColor = if (primary) {
        UniClawDesignSpec.Colors.buttonTextOnPrimary
    } else {
        UniClawDesignSpec.Colors.textPrimary
    }
    // The height comes from the shared defaults, while the width is left to the caller's modifier.
    // Every call site in this file passes a fixed width.
    Box(
        modifier = modifier
            .height(AppUpdateDialogDefaults.buttonHeight)
            .clip(shape)
            .background(containerColor)
            .then(
                if (primary) {
                    Modifier
                } else {
                    Modifier.border(
                        width = 1.dp,
                        color = UniClawDesignSpec.Colors.borderStrong,
                        shape = shape,
                    )
                },
            )
            .uniclawClickable(
                shape = shape,
                onClick = onClick,
            ),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            text = text,
            color = textColor,
            style = TextStyle(
                fontSize = UniClawDesignSpec.Type.actionButton.fontSize,
                fontWeight = UniClawDesignSpec.Type.actionButton.fontWeight,
                lineHeight = UniClawDesignSpec.Type.actionButton.lineHeight,
                platformStyle = PlatformTextStyle(includeFontPadding = false),
            ),
            textAlign = TextAlign.Center,
        )
    }
}

/**
 * Two-layer bar: a fixed-height track with a fill layer whose width is a fraction of the track.
 * Callers pass the width through the modifier.
 */
@Composable
private fun AppUpdateProgressBar(
    progress: Float?,
    modifier: Modifier = Modifier,
) {
    val shape = RoundedCornerShape(32.dp)
    Box(
        modifier = modifier
            .height(AppUpdateDialogDefaults.progressHeight)
            .clip(shape)
            .background(AppUpdateDialogDefaults.progressTrackColor),
        contentAlignment = Alignment.TopStart,
    ) {
        // A null progress is treated as 0, so the connecting and verifying stages show an empty
        // track instead of an animation. With progress 0.25, the fill covers a quarter of the
        // track width.
        val fraction = progress?.coerceIn(0f, 1f) ?: 0f
        // The fill is clipped with the same rounded shape as the track, so even a small fraction
        // draws rounded ends.
        Box(
            modifier = Modifier
                .fillMaxWidth(fraction)
                .height(AppUpdateDialogDefaults.progressHeight)
                .clip(shape)
                .background(AppUpdateDialogDefaults.progressFillColor),
        )
    }
}
