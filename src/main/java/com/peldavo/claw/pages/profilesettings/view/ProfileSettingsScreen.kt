/*
 * Builds the profile-editing screen: it refreshes the profile from the view model once on entry,
 * then shows a card of rows for avatar, nickname, user id and masked phone, plus an email row
 * gated by a constant, and a cancel-account button below the card. An avatar change goes through
 * AvatarSourcePicker, which owns the dialog flags, three activity-result launchers and a pending
 * capture Uri. A picked or taken image is cropped square off the main thread, and the resulting
 * string goes to the view model's updateAvatar, with failures going to emitErrorForUi. On the
 * camera path, launchTakeAvatarPhoto stores the capture Uri before checking permission, and the
 * permission result later reads that same Uri to start the camera. maskPhone and maskEmail shorten
 * contact values for display.
 */
package com.peldavo.claw.pages.profilesettings.view

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import androidx.lifecycle.viewmodel.compose.viewModel
import com.peldavo.claw.R
import com.peldavo.claw.common.router.RouterManager
import com.peldavo.claw.common.base.PageWrapper
import com.peldavo.claw.common.image.ImagePicker
import com.peldavo.claw.common.permission.RuntimePermissionDisclosureDialog
import com.peldavo.claw.common.ui.AvatarSourcePickerDialog
import com.peldavo.claw.common.ui.AvatarView
import com.peldavo.claw.common.ui.SecondaryEntryRow
import com.peldavo.claw.common.ui.GroupStylePageTopBar
import com.peldavo.claw.common.ui.UniClawDangerEntryButton
import com.peldavo.claw.common.ui.theme.UniClawDesignSpec
import com.peldavo.claw.common.ui.theme.UniClawPageStyle
import com.peldavo.claw.common.ui.theme.dpText
import com.peldavo.claw.common.ui.theme.PageHorizontalPadding
import com.peldavo.claw.common.util.DisplayNameResolver
import com.peldavo.claw.pages.profilesettings.viewmodel.ProfileSettingsViewModel
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@Composable
fun ProfileSettingsScreen(
    model: ProfileSettingsViewModel = viewModel()
) {
    // Held with plain remember, so a configuration change resets it to hidden. The avatar row's
    // click action and AvatarSourcePicker both receive this one state object, which is how a tap
    // on the row opens the dialog rendered further down.
    val showAvatarSourceDialog = remember { mutableStateOf(false) }

    // Keyed on Unit, so refresh runs once each time the screen enters composition and not on every
    // recomposition.
    LaunchedEffect(Unit) {
        model.refresh()
    }

    val profile = model.profile
    val nickname = profile?.nickname
    // A null nickname becomes an empty string before sanitizing. The sanitized result feeds both
    // the avatar's label and the nickname row, so the two always agree.
    val displayNickname = DisplayNameResolver.sanitizeNickname(nickname.orEmpty())
    PageWrapper(model) {
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(UniClawPageStyle.pageBackground),
            contentAlignment = Alignment.TopStart
        ) {
            Column(modifier = Modifier.fillMaxSize()) {
                GroupStylePageTopBar(
                    title = stringResource(R.string.pages_profile_edit_profile),
                    dividerColor = UniClawPageStyle.topBarDivider
                )
                Column(
                    modifier = Modifier
                        .padding(horizontal = PageHorizontalPadding, vertical = 16.dp)
                        .fillMaxWidth(),
                    verticalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    Column(
                        modifier = Modifier
                            .fillMaxWidth()
                            .clip(UniClawPageStyle.defaultCardShape)
                            .background(UniClawPageStyle.cardBackground)
                            .border(
                                width = 0.5.dp,
                                color = UniClawPageStyle.cardStroke,
                                shape = UniClawPageStyle.defaultCardShape
                            )
                    ) {
                        AvatarSettingsRow(
                            label = stringResource(R.string.pages_profile_avatar),
                            avatarUrl = profile?.avatar.orEmpty(),
                            avatarLabel = displayNickname,
                            useNeutralAvatarFallback = true,
                            onClick = ShowAvatarSourceDialogAction(showAvatarSourceDialog)
                        )
                        HorizontalDivider(thickness = UniClawPageStyle.hairlineThickness, color = UniClawPageStyle.cardItemDivider)
                        ProfileSettingsRow(
                            label = stringResource(R.string.pages_profile_nickname),
                            value = displayNickname.takeIf { it.isNotBlank() } ?: stringResource(R.string.pages_profile_nickname_unset),
                            onClick = EditNicknameNavigation
                        )
                        HorizontalDivider(thickness = UniClawPageStyle.hairlineThickness, color = UniClawPageStyle.cardItemDivider)
                        ProfileSettingsRow(
                            label = stringResource(R.string.pages_profile_user_id),
                            value = profile?.userCode?.takeIf { it.isNotBlank() } ?: profile?.id.orEmpty(),
                            onClick = EditUserIdNavigation
                        )
                        HorizontalDivider(thickness = UniClawPageStyle.hairlineThickness, color = UniClawPageStyle.cardItemDivider)
                        ProfileSettingsRow(
                            label = stringResource(R.string.pages_profile_phone),
                            value = maskPhone(profile?.phone.orEmpty()),
                            onClick = BindPhoneNavigation
                        )
                        // The email entry is switched off; the bind-email page stays reachable by
                        // its route only.
                        if (SHOW_BIND_EMAIL_ENTRY) {
                            HorizontalDivider(thickness = UniClawPageStyle.hairlineThickness, color = UniClawPageStyle.cardItemDivider)
                            ProfileSettingsRow(
                                label = stringResource(R.string.pages_bind_email_title),
                                value = maskEmail(profile?.email.orEmpty())
                                    .ifBlank { stringResource(R.string.pages_profile_email_unbound) },
                                onClick = { RouterManager.navigate("pages/profile/bind-email") }
                            )
                        }
                    }
                    UniClawDangerEntryButton(
                        text = stringResource(R.string.pages_settings_account_cancel),
                        onClick = CancelAccountIntroNavigation,
                        modifier = Modifier.fillMaxWidth()
                    )
                }
            }

            // Placed inside the Box after the Column, so its dialogs compose over the page
            // content. The view model's methods are passed as references, so the picker itself
            // knows nothing about the profile.
            AvatarSourcePicker(showAvatarSourceDialog, model::emitErrorForUi, model::updateAvatar)
        }
    }
}

/**
 * The avatar source dialog while [showAvatarSourceDialog] holds, with the album and camera launchers behind it and the
 * camera permission disclosure: [onCropped] gets each picked or taken image cropped square, [onError] each failure's
 * text. The profile's avatar and a group's avatar (chat settings) are chosen through it.
 */
@Composable
internal fun AvatarSourcePicker(
    showAvatarSourceDialog: MutableState<Boolean>,
    onError: (String) -> Unit,
    onCropped: (String) -> Unit
) {
    val showCameraPermissionDisclosure = remember { mutableStateOf(false) }
    // rememberSaveable keeps the Uri across activity recreation while the camera app is in front.
    // The TakePicture and permission callbacks read it back after that, so losing it would drop
    // the captured photo.
    val pendingAvatarCaptureUri = rememberSaveable { mutableStateOf<Uri?>(null) }
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // stringResource can only run during composition, so both texts are resolved here for use in
    // the launcher callbacks and cropAndUpdateAvatar, which run outside it.
    val avatarCropFailedText = stringResource(R.string.pages_profile_avatar_crop_failed)
    val cameraPermissionDeniedText = stringResource(R.string.pages_profile_avatar_camera_permission_denied)

    // GetContent yields null when the user backs out, and that case is ignored without showing any
    // error.
    val pickAvatarFromAlbumLauncher = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) {
            cropAndUpdateAvatar(
                scope = scope,
                onError = onError,
                onCropped = onCropped,
                context = context,
                avatarCropFailedText = avatarCropFailedText,
                sourceUri = uri
            )
        }
    }
    // The pending Uri is read and cleared before the result is checked, so no stale Uri is left
    // after a capture. A cancelled capture (saved false) ends quietly with no error.
    val takeAvatarPictureLauncher = rememberLauncherForActivityResult(ActivityResultContracts.TakePicture()) { saved ->
        val capturedUri = pendingAvatarCaptureUri.value
        pendingAvatarCaptureUri.value = null
        if (saved && capturedUri != null) {
            cropAndUpdateAvatar(
                scope = scope,
                onError = onError,
                onCropped = onCropped,
                context = context,
                avatarCropFailedText = avatarCropFailedText,
                sourceUri = capturedUri
            )
        }
    }
    // On grant, this uses the Uri stored by launchTakeAvatarPhoto. A denial, or a Uri that was
    // lost, clears the pending value and reports the permission-denied text.
    val cameraPermissionLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        val capturedUri = pendingAvatarCaptureUri.value
        if (granted && capturedUri != null) {
            takeAvatarPictureLauncher.launch(capturedUri)
        } else {
            pendingAvatarCaptureUri.value = null
            onError(cameraPermissionDeniedText)
        }
    }

    // The dialog exists only while the shared flag is true. The dismiss and album actions are
    // given the same flag.
    if (showAvatarSourceDialog.value) {
        AvatarSourcePickerDialog(
            onDismiss = HideAvatarSourceDialogAction(showAvatarSourceDialog),
            onTakePhoto = TakeAvatarPhotoAction(
                showAvatarSourceDialog,
                onError,
                avatarCropFailedText,
                context,
                takeAvatarPictureLauncher,
                pendingAvatarCaptureUri,
                showCameraPermissionDisclosure
            ),
            onPickFromAlbum = PickAvatarFromAlbumAction(pickAvatarFromAlbumLauncher, showAvatarSourceDialog)
        )
    }
    // The dismiss action also receives the pending Uri state, alongside the disclosure flag.
    if (showCameraPermissionDisclosure.value) {
        RuntimePermissionDisclosureDialog(
            titleRes = R.string.common_permission_camera_avatar_title,
            messageRes = R.string.common_permission_camera_avatar_message,
            onConfirm = OpenCameraPermissionAction(cameraPermissionLauncher, showCameraPermissionDisclosure),
            onDismiss = DismissCameraDisclosureAction(showCameraPermissionDisclosure, pendingAvatarCaptureUri)
        )
    }
}

/**
 * This crops the chosen image on the IO dispatcher, then hands the result to [onCropped]. Any
 * exception from cropping except cancellation becomes null, so every crop failure shows the same
 * error text.
 */
private fun cropAndUpdateAvatar(
    scope: CoroutineScope,
    onError: (String) -> Unit,
    onCropped: (String) -> Unit,
    context: Context,
    avatarCropFailedText: String,
    sourceUri: Uri
) {
    // The scope comes from rememberCoroutineScope in AvatarSourcePicker, so leaving composition
    // cancels an unfinished crop, and then neither callback runs.
    scope.launch {
        val croppedUri = runCatching {
            withContext(Dispatchers.IO) {
                cropAvatarSquare(context, sourceUri)
            }
        }.onFailure { if (it is CancellationException) throw it }.getOrNull()
        // A caught exception arrives here as null and shows avatarCropFailedText. Cancellation was
        // rethrown above, so it never reaches this branch.
        if (croppedUri != null) {
            onCropped(croppedUri)
        } else {
            onError(avatarCropFailedText)
        }
    }
}

/**
 * Prepares a camera capture for the avatar. If creating the capture Uri throws or yields null,
 * errorText is reported and nothing else happens. Otherwise the Uri is stored first, then the
 * camera permission is checked: with the permission granted, the camera opens at once; without it,
 * only the disclosure flag is raised and the Uri stays pending for the permission callback in
 * AvatarSourcePicker.
 */
internal fun launchTakeAvatarPhoto(
    onError: (String) -> Unit,
    errorText: String,
    context: Context,
    launcher: ManagedActivityResultLauncher<Uri, Boolean>,
    pendingAvatarCaptureUri: MutableState<Uri?>,
    showCameraPermissionDisclosure: MutableState<Boolean>
) {
    val captureUri = runCatching { ImagePicker.createImageCaptureUri(context) }.getOrNull()
    if (captureUri == null) {
        onError(errorText)
        return
    }

    // This must happen before the permission branch, because the disclosure path reaches the
    // camera only later through cameraPermissionLauncher, which reads this state.
    pendingAvatarCaptureUri.value = captureUri
    val hasCameraPermission = ContextCompat.checkSelfPermission(
        context,
        Manifest.permission.CAMERA
    ) == PackageManager.PERMISSION_GRANTED
    if (hasCameraPermission) {
        launcher.launch(captureUri)
    } else {
        showCameraPermissionDisclosure.value = true
    }
}

/**
 * Joins value and extraValue with two spaces only when extraValue is not blank, so "Alice" and
 * "VIP" give "Alice  VIP", and "Alice" with "" gives "Alice". Every call in this screen relies on
 * the defaults for extraValue, danger and valueColor, and label and value share a fixed 16 size
 * and W400 weight.
 */
@Composable
private fun ProfileSettingsRow(
    label: String,
    value: String,
    extraValue: String = "",
    danger: Boolean = false,
    valueColor: Color = UniClawDesignSpec.Colors.textSecondary,
    onClick: () -> Unit
) {
    SecondaryEntryRow(
        label = label,
        onClick = onClick,
        danger = danger,
        value = if (extraValue.isBlank()) value else "$value  $extraValue",
        valueColor = valueColor,
        labelFontSize = 16.dpText,
        valueFontSize = 16.dpText,
        labelFontWeight = FontWeight.W400,
        valueFontWeight = FontWeight.W400
    )
}

/**
 * Shows the avatar as trailing content at 32dp, clipped to a circle, with no border. The nickname
 * passed in as avatarLabel and the fallback string resource are handed to AvatarView along with
 * the URL.
 */
@Composable
private fun AvatarSettingsRow(
    label: String,
    avatarUrl: String,
    avatarLabel: String,
    useNeutralAvatarFallback: Boolean,
    onClick: () -> Unit
) {
    SecondaryEntryRow(
        label = label,
        labelFontSize = 16.dpText,
        labelFontWeight = FontWeight.W400,
        onClick = onClick,
        trailingContent = {
            AvatarView(
                    label = avatarLabel,
                    isClaw = false,
                    borderWidth = 0.dp,
                    size = 32.dp,
                    modifier = Modifier
                        .size(32.dp)
                        .clip(CircleShape),
                    avatarUrl = avatarUrl,
                    fallbackLabel = stringResource(R.string.pages_profile_avatar_fallback),
                    useNeutralFallback = useNeutralAvatarFallback
            )
        }
    )
}

/**
 * Trims first, then masks only when exactly 11 characters remain, replacing indices 3 through 6
 * (the end index 7 is exclusive) with four asterisks. Any other length, empty included, comes back
 * trimmed and unmasked.
 */
internal fun maskPhone(phone: String): String {
    val normalized = phone.trim()
    if (normalized.length != 11) return normalized
    return normalized.replaceRange(3, 7, "****")
}

internal fun maskEmail(email: String): String {
    val normalized = email.trim()
    if (normalized.isBlank() || !normalized.contains("@")) return normalized
    val localPart = normalized.substringBefore("@")
    val domainPart = normalized.substringAfter("@")
    if (localPart.length <= 2) {
        return "${localPart.firstOrNull() ?: '*'}***@$domainPart"
    }
    return "${localPart.take(2)}***@$domainPart"
}

/**
 * While this is false, the email divider and row are never composed. Setting it to true adds them,
 * showing the unbound text when the masked email is blank.
 */
private const val SHOW_BIND_EMAIL_ENTRY = false
