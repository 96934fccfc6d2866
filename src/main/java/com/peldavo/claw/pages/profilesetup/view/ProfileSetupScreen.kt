/*
 * Renders a profile setup screen where the user picks an avatar and enters a nickname, reading
 * state from ProfileSetupViewModel and sending edits, submit and errors back to it. A custom
 * avatar comes from a source dialog that leads either to the system content picker or to the
 * camera. The camera path runs through launchTakeAvatarPhoto, an optional disclosure dialog and a
 * runtime permission request, then TakePicture. Any returned image is cropped by
 * cropAndUpdateAvatar before it reaches the model. pendingAvatarCaptureUri is shared by these
 * steps: it must be set before the camera or permission launch and is cleared when that flow ends.
 * Navigation runs once the model raises continueToNext, and the event is then consumed.
 */
package com.peldavo.claw.pages.profilesetup.view

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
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
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import androidx.lifecycle.viewmodel.compose.viewModel
import com.peldavo.claw.R
import com.peldavo.claw.common.base.PageWrapper
import com.peldavo.claw.common.image.ImagePicker
import com.peldavo.claw.common.permission.RuntimePermissionDisclosureDialog
import com.peldavo.claw.common.router.RouterManager
import com.peldavo.claw.common.ui.AvatarSourcePickerDialog
import com.peldavo.claw.common.ui.AvatarView
import com.peldavo.claw.common.ui.DefaultAvatarCatalog
import com.peldavo.claw.common.ui.ImeAwareScrollBinding
import com.peldavo.claw.common.ui.UniClawActionButton
import com.peldavo.claw.common.ui.UniClawAvatarFrame
import com.peldavo.claw.common.ui.UniClawGlassInputField
import com.peldavo.claw.common.ui.UniClawNoticeDialog
import com.peldavo.claw.common.ui.rememberImeAwareScrollController
import com.peldavo.claw.common.ui.theme.UniClawDesignSpec
import com.peldavo.claw.common.ui.theme.UniClawPageStyle
import com.peldavo.claw.common.ui.theme.pageHorizontalPadding
import com.peldavo.claw.common.ui.theme.uniclawClickable
import com.peldavo.claw.pages.profilesetup.viewmodel.ProfileSetupViewModel
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@Composable
// 渲染 `ProfileSetup` 用户界面界面。
fun ProfileSetupScreen(
    model: ProfileSetupViewModel = viewModel(),
) {
    // Both dialog flags use plain remember, so they reset if the activity is recreated. The
    // capture Uri uses rememberSaveable so it survives recreation while the external camera app is
    // in front; without it, the TakePicture callback would find null and drop the photo.
    val showAvatarSourceDialog = remember { mutableStateOf(false) }
    val showCameraPermissionDisclosure = remember { mutableStateOf(false) }
    val pendingAvatarCaptureUri = rememberSaveable { mutableStateOf<Uri?>(null) }
    // The preset token list is read once when this composable enters composition, not on every
    // recomposition.
    val presetAvatarTokens = remember {
        DefaultAvatarCatalog.profileSetupUserTokens()
    }
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Both texts are resolved here because stringResource is composable and cannot be called from
    // the launcher callbacks or coroutines below that use them.
    val avatarCropFailedText = stringResource(R.string.pages_profile_avatar_crop_failed)
    val cameraPermissionDeniedText =
        stringResource(R.string.pages_profile_avatar_camera_permission_denied)
    val contentScrollState = rememberScrollState()
    val imeScrollController = rememberImeAwareScrollController(contentScrollState)
    // A null Uri means the picker was closed without a choice, and nothing happens. Any picked Uri
    // goes straight to cropping.
    val pickAvatarLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.GetContent(),
    ) { uri ->
        if (uri != null) {
            cropAndUpdateAvatar(scope, model, context, avatarCropFailedText, uri)
        }
    }
    // The pending Uri is read and cleared before the result is checked, so a cancelled or failed
    // capture leaves no stale Uri behind. Only a capture reported as saved with a known target is
    // cropped.
    val takeAvatarPhotoLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.TakePicture(),
    ) { saved ->
        val imageUri = pendingAvatarCaptureUri.value
        pendingAvatarCaptureUri.value = null
        if (saved && imageUri != null) {
            cropAndUpdateAvatar(scope, model, context, avatarCropFailedText, imageUri)
        }
    }
    // On grant, this reuses the Uri that launchTakeAvatarPhoto already stored and starts the
    // camera. On denial, or if that Uri was lost, it clears the Uri and shows the
    // permission-denied text through the model.
    val cameraPermissionLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.RequestPermission(),
    ) { granted ->
        val imageUri = pendingAvatarCaptureUri.value
        if (granted && imageUri != null) {
            takeAvatarPhotoLauncher.launch(imageUri)
        } else {
            pendingAvatarCaptureUri.value = null
            model.emitErrorForUi(cameraPermissionDeniedText)
        }
    }

    // The effect is keyed on continueToNext, so it runs once each time the flag becomes true.
    // consumeContinueEvent is called only after the navigation call returns, so the model can
    // clear the event.
    if (model.continueToNext) {
        LaunchedEffect(model.continueToNext) {
            // Routes starting with "pages/chat" use the dedicated login-to-chat navigation, and
            // any other route, such as "pages/home", uses plain navigate. Both calls pass this
            // screen's own route and the same boolean.
            if (model.continueRoute.startsWith("pages/chat")) {
                RouterManager.navigateFromLoginToChat(
                    model.continueRoute,
                    "pages/profile/setup",
                    true,
                )
            } else {
                RouterManager.navigate(
                    model.continueRoute,
                    "pages/profile/setup",
                    true,
                )
            }
            model.consumeContinueEvent()
        }
    }

    // The block notice stays on screen for as long as ageBlocked is true. Confirming hands control
    // back to the model through consumeAgeBlockedEvent.
    if (model.ageBlocked) {
        UniClawNoticeDialog(
            title = stringResource(R.string.pages_profile_birth_block_title),
            message = stringResource(R.string.pages_profile_birth_block_message),
            confirmText = stringResource(R.string.common_action_confirm),
            onConfirm = model::consumeAgeBlockedEvent,
        )
    }

    // The disclosure dialog is shown before the system permission prompt. Confirming requests
    // CAMERA. Dismissing clears the pending Uri so that no later result reuses it.
    if (showCameraPermissionDisclosure.value) {
        RuntimePermissionDisclosureDialog(
            titleRes = R.string.common_permission_camera_avatar_title,
            messageRes = R.string.common_permission_camera_avatar_message,
            onConfirm = {
                showCameraPermissionDisclosure.value = false
                cameraPermissionLauncher.launch(Manifest.permission.CAMERA)
            },
            onDismiss = {
                showCameraPermissionDisclosure.value = false
                pendingAvatarCaptureUri.value = null
            },
        )
    }

    ImeAwareScrollBinding(imeScrollController)

    // Modifier order matters here. onGloballyPositioned comes before verticalScroll, so it reports
    // the outer container rather than the scrolled content. imePadding sits inside the scroll, so
    // the keyboard inset adds scrollable space. background comes after statusBarsPadding, so it is
    // not drawn under the status bar, and horizontal padding comes after background, so the
    // background still spans the full width.
    PageWrapper(viewModel = model) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .onGloballyPositioned(ContainerPositionedCallback(imeScrollController))
                .verticalScroll(contentScrollState)
                .imePadding()
                .statusBarsPadding()
                .background(UniClawPageStyle.pageBackground)
                .padding(horizontal = pageHorizontalPadding),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Spacer(modifier = Modifier.height(106.dp))
            Text(
                text = stringResource(R.string.pages_profilesetup_title),
                modifier = Modifier.fillMaxWidth(),
                color = UniClawDesignSpec.Colors.textPrimary,
                textAlign = TextAlign.Center,
                style = UniClawDesignSpec.Type.h1,
            )
            Text(
                text = stringResource(R.string.pages_profilesetup_subtitle),
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = 16.dp),
                color = UniClawDesignSpec.Colors.textSecondary,
                textAlign = TextAlign.Center,
                style = UniClawDesignSpec.Type.subtitle,
            )

            // Spacing between sections is set by each element's top padding, since the Column uses
            // Arrangement.Top with no spacedBy.
            ProfileSetupFieldLabel(
                text = stringResource(R.string.pages_profilesetup_avatar_label),
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(start = 4.dp, top = 32.dp, end = 4.dp),
            )
            // Tapping a preset passes its token straight to updateAvatar. The custom slot only
            // opens the source dialog; its result arrives later through the crop path.
            ProfileSetupAvatarGrid(
                avatarTokens = presetAvatarTokens,
                selectedAvatar = model.avatarUrl,
                fallbackLabel = model.avatarFallback,
                onAvatarSelected = model::updateAvatar,
                onCustomAvatarClick = ShowAvatarSourceDialogAction(showAvatarSourceDialog),
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(start = 4.dp, top = 16.dp, end = 4.dp),
            )

            ProfileSetupFieldLabel(
                text = stringResource(R.string.pages_profilesetup_nickname_label),
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(start = 4.dp, top = 24.dp, end = 4.dp),
            )
            // The container, the nickname field and the continue button all report their layout to
            // the same imeScrollController. The field also reports focus changes to it.
            ProfileSetupInputField(
                value = model.nickname,
                onValueChange = NicknameChangedCallback(model),
                placeholder = stringResource(R.string.pages_profilesetup_name_hint),
                modifier = Modifier
                    .align(Alignment.CenterHorizontally)
                    .padding(start = 4.dp, top = 10.dp, end = 4.dp)
                    .onGloballyPositioned(NicknamePositionedCallback(imeScrollController)),
                onTextFieldFocusChanged = FocusChangedCallback(imeScrollController),
            )

            // The button follows model.canSubmit, so it stays disabled until the model allows a
            // submit.
            UniClawActionButton(
                text = stringResource(R.string.pages_profilesetup_button),
                onClick = SubmitAction(model),
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = 128.dp)
                    .onGloballyPositioned(ContinueButtonPositionedCallback(imeScrollController)),
                enabled = model.canSubmit,
            )

            // The relogin link is clickable text with an 8dp rounded ripple shape. It uses a
            // shared action object rather than a lambda that captures state.
            Text(
                text = stringResource(R.string.pages_profilesetup_relogin),
                modifier = Modifier
                    .align(Alignment.CenterHorizontally)
                    .padding(top = 27.dp, bottom = 24.dp)
                    .uniclawClickable(
                        shape = RoundedCornerShape(8.dp),
                        onClick = LogoutAndNavigateToLoginAction,
                    ),
                color = UniClawDesignSpec.Colors.success,
                textAlign = TextAlign.Center,
                style = UniClawDesignSpec.Type.input,
            )
        }

        // TakeAvatarPhotoAction receives every argument that launchTakeAvatarPhoto needs, plus the
        // dialog flag. Picking from the album receives only the gallery launcher and that same
        // flag.
        if (showAvatarSourceDialog.value) {
            AvatarSourcePickerDialog(
                onDismiss = DismissAvatarSourceDialogAction(showAvatarSourceDialog),
                onTakePhoto = TakeAvatarPhotoAction(
                    showAvatarSourceDialog,
                    model,
                    avatarCropFailedText,
                    context,
                    takeAvatarPhotoLauncher,
                    pendingAvatarCaptureUri,
                    showCameraPermissionDisclosure,
                ),
                onPickFromAlbum = PickAvatarFromAlbumAction(pickAvatarLauncher, showAvatarSourceDialog),
            )
        }
    }
}

/**
 * Creates a capture target Uri. If creation throws or yields null, it shows the crop-failure text
 * and stops. Otherwise it stores the Uri and either launches the camera at once when CAMERA is
 * already granted, or shows the disclosure dialog, whose confirm leads to the permission callback
 * that reads the stored Uri.
 */
internal fun launchTakeAvatarPhoto(
    model: ProfileSetupViewModel,
    avatarCropFailedText: String,
    context: Context,
    launcher: ManagedActivityResultLauncher<Uri, Boolean>,
    pendingAvatarCaptureUri: MutableState<Uri?>,
    showCameraPermissionDisclosure: MutableState<Boolean>,
) {
    // runCatching turns any exception from createImageCaptureUri into null, so one check handles
    // both failure forms.
    val imageUri = runCatching {
        ImagePicker.createImageCaptureUri(context)
    }.getOrNull()
    if (imageUri == null) {
        model.emitErrorForUi(avatarCropFailedText)
        return
    }
    // The Uri must be stored before either branch, because both the TakePicture callback and the
    // permission callback read it from this state.
    pendingAvatarCaptureUri.value = imageUri
    if (
        ContextCompat.checkSelfPermission(
            context,
            Manifest.permission.CAMERA,
        ) == PackageManager.PERMISSION_GRANTED
    ) {
        launcher.launch(imageUri)
    } else {
        showCameraPermissionDisclosure.value = true
    }
}

/**
 * Shared by the gallery and camera results. sourceUri is the picked or captured image, and only a
 * successful crop result reaches the model.
 */
private fun cropAndUpdateAvatar(
    scope: CoroutineScope,
    model: ProfileSetupViewModel,
    context: android.content.Context,
    avatarCropFailedText: String,
    sourceUri: Uri,
) {
    // The crop runs on the IO dispatcher. Its result is applied back on this scope, which
    // rememberCoroutineScope ties to the composition, so leaving the screen cancels a pending
    // crop. Any exception other than cancellation is shown with the crop-failure text.
    scope.launch {
        runCatching {
            withContext(Dispatchers.IO) {
                // CropAvatarTask is constructed and then invoked. Its return value is what
                // onSuccess passes to AvatarUpdateCallback.
                CropAvatarTask(context, sourceUri)()
            }
        }.onSuccess(AvatarUpdateCallback(model)).onFailure {
            // runCatching would otherwise swallow the cancellation, and the coroutine would go on
            // to report a crop error after the screen has left.
            if (it is CancellationException) throw it
            model.emitErrorForUi(avatarCropFailedText)
        }
    }
}

@Composable
// 渲染 `ProfileSetupField 标签` 用户界面界面。
private fun ProfileSetupFieldLabel(
    text: String,
    modifier: Modifier = Modifier,
) {
    Text(
        text = text,
        modifier = modifier,
        color = UniClawDesignSpec.Colors.textSecondary,
        style = UniClawDesignSpec.Type.listPreview,
    )
}

@Composable
// 渲染 `ProfileSetupAvatarGrid` 用户界面界面。
private fun ProfileSetupAvatarGrid(
    avatarTokens: List<String>,
    selectedAvatar: String,
    fallbackLabel: String,
    onAvatarSelected: (String) -> Unit,
    onCustomAvatarClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.spacedBy(16.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        // chunked splits the tokens into rows of four. For example, 7 tokens give rows of 4 and 3,
        // and the custom slot is added to the second row, filling it to 4. With 4 tokens or fewer
        // there is no second row, and no custom slot appears.
        val rows = avatarTokens.chunked(ProfileSetupAvatarGridColumnCount)
        rows.forEachIndexed { rowIndex, rowTokens ->
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(16.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                rowTokens.forEach { avatarToken ->
                    ProfileSetupAvatarOption(
                        avatarToken = avatarToken,
                        selected = selectedAvatar.trim() == avatarToken,
                        fallbackLabel = fallbackLabel,
                        onClick = { onAvatarSelected(avatarToken) },
                    )
                }
                if (rowIndex == 1) {
                    // The custom slot counts as selected when the current avatar is non-blank and
                    // is none of the presets. A blank value leaves every slot unselected.
                    val currentAvatar = selectedAvatar.trim()
                    ProfileSetupCustomAvatarOption(
                        selectedAvatar = selectedAvatar,
                        selected = currentAvatar.isNotBlank() && currentAvatar !in avatarTokens,
                        fallbackLabel = fallbackLabel,
                        onClick = onCustomAvatarClick,
                    )
                }
            }
        }
    }
}

@Composable
// 渲染 `ProfileSetupAvatarOption` 用户界面界面。
private fun ProfileSetupAvatarOption(
    avatarToken: String,
    selected: Boolean,
    fallbackLabel: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // The check badge is aligned to the top center and padded 44dp from the start. It takes 44 +
    // 20 = 64dp, the full avatar width, so the badge sits in the top-right corner.
    Box(
        modifier = modifier.size(ProfileSetupAvatarSize),
        contentAlignment = Alignment.TopCenter,
    ) {
        // The arguments are positional and fallbackLabel is passed twice. Only the clipped avatar
        // is clickable, not the badge overlay.
        AvatarView(
            fallbackLabel,
            false,
            ProfileSetupAvatarSize,
            Modifier
                .size(ProfileSetupAvatarSize)
                .clip(CircleShape)
                .uniclawClickable(shape = CircleShape, onClick = onClick),
            avatarToken,
            fallbackLabel,
        )
        if (selected) {
            Image(
                painter = painterResource(R.drawable.uniclaw_selection_check_selected),
                contentDescription = null,
                modifier = Modifier
                    .align(Alignment.TopCenter)
                    .padding(start = 44.dp)
                    .size(ProfileSetupAvatarCheckBadgeSize),
                contentScale = ContentScale.Fit,
            )
        }
    }
}

@Composable
// 渲染 `ProfileSetupCustomAvatarOption` 用户界面界面。
private fun ProfileSetupCustomAvatarOption(
    selectedAvatar: String,
    selected: Boolean,
    fallbackLabel: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    Box(
        modifier = modifier.size(ProfileSetupAvatarSize),
        contentAlignment = Alignment.TopCenter,
    ) {
        // When selected, the custom slot shows the current avatar with an edit badge at
        // bottom-end. When not selected, it shows an empty frame with a centered plus mark. Both
        // variants are 64dp, so they line up in the Box.
        if (selected) {
            AvatarView(
                fallbackLabel,
                false,
                ProfileSetupAvatarSize,
                Modifier
                    .size(ProfileSetupAvatarSize)
                    .clip(CircleShape)
                    .uniclawClickable(shape = CircleShape, onClick = onClick),
                selectedAvatar,
                fallbackLabel,
            )
            Image(
                painter = painterResource(R.drawable.uniclaw_avatar_custom_edit_badge),
                contentDescription = null,
                modifier = Modifier
                    .align(Alignment.BottomEnd)
                    .size(24.dp),
                contentScale = ContentScale.Fit,
            )
        } else {
            // The frame has an empty content lambda; the plus mark is drawn as a separate sibling
            // on top of it.
            UniClawAvatarFrame(
                modifier = Modifier.uniclawClickable(shape = CircleShape, onClick = onClick),
                size = ProfileSetupAvatarSize,
                backgroundColor = UniClawDesignSpec.Avatar.actionBackground,
            ) {
            }
            ProfileSetupCustomAvatarAddMark()
        }
        // This check is kept apart from the branch above so that it is drawn after, and therefore
        // over, the edit badge. It uses the same 44dp offset as the preset options.
        if (selected) {
            Image(
                painter = painterResource(R.drawable.uniclaw_selection_check_selected),
                contentDescription = null,
                modifier = Modifier
                    .align(Alignment.TopCenter)
                    .padding(start = 44.dp)
                    .size(ProfileSetupAvatarCheckBadgeSize),
                contentScale = ContentScale.Fit,
            )
        }
    }
}

@Composable
// 渲染 `ProfileSetup 自定义 头像 添加 标记` 用户界面界面。
private fun ProfileSetupCustomAvatarAddMark(
    modifier: Modifier = Modifier,
) {
    // A fixed grey is used here instead of a design-spec color, and it is applied both to color
    // and inside the copied h1 style.
    val addMarkColor = Color(0xFFA6A6A6)
    Box(
        modifier = modifier.size(ProfileSetupAvatarSize),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            text = "+",
            color = addMarkColor,
            textAlign = TextAlign.Center,
            style = UniClawDesignSpec.Type.h1.copy(
                color = addMarkColor,
                fontWeight = FontWeight.W400,
            ),
        )
    }
}

@Composable
// 渲染 `ProfileSetupInput 字段` 用户界面界面。
private fun ProfileSetupInputField(
    value: String,
    onValueChange: (String) -> Unit,
    placeholder: String,
    modifier: Modifier = Modifier,
    onTextFieldFocusChanged: ((Boolean) -> Unit)? = null,
) {
    // The field always fills the width, whatever modifier the caller passes in. The unnamed null
    // goes to the field's fifth parameter.
    UniClawGlassInputField(
        value = value,
        onValueChange = onValueChange,
        placeholder = placeholder,
        modifier = modifier.fillMaxWidth(),
        null,
        onTextFieldFocusChanged = onTextFieldFocusChanged,
    )
}

/**
 * Shared by every avatar slot, the badge offset math and the plus-mark box. Changing it also means
 * changing the 44dp badge padding.
 */
private val ProfileSetupAvatarSize = 64.dp
private val ProfileSetupAvatarCheckBadgeSize = 20.dp

/**
 * The column count also decides which tokens fall into the second row, which is where the custom
 * slot is placed.
 */
private const val ProfileSetupAvatarGridColumnCount: Int = 4
