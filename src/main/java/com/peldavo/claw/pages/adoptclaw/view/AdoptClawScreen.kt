/*
 * Builds the adopt-claw creation screen in Jetpack Compose: a scrolling form with a subtitle, an
 * avatar grid, a name field and a tip card, plus a cancel and create bar pinned over the bottom.
 * AdoptClawScreen reads name, avatar, loading and success state from AdoptClawViewModel and passes
 * view-model updates down as callbacks to the private composables below. A custom avatar comes
 * from either the gallery or the camera, and both paths end in cropAndUpdateAvatar, which crops
 * off the main thread and hands the result to the view model. On the camera path the capture Uri
 * is stored in saveable state before the permission request or capture is launched, and each
 * result callback reads it back and clears it. Once the view model reports success, the screen
 * navigates to its success route.
 */
package com.peldavo.claw.pages.adoptclaw.view

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Info
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.PlatformTextStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import androidx.lifecycle.viewmodel.compose.viewModel
import com.peldavo.claw.R
import com.peldavo.claw.common.base.PageWrapper
import com.peldavo.claw.common.image.ImagePicker
import com.peldavo.claw.common.permission.RuntimePermissionDisclosureDialog
import com.peldavo.claw.common.router.RouterManager
import com.peldavo.claw.common.ui.AvatarRole
import com.peldavo.claw.common.ui.AvatarSourcePickerDialog
import com.peldavo.claw.common.ui.AvatarView
import com.peldavo.claw.common.ui.DefaultAvatarCatalog
import com.peldavo.claw.common.ui.GroupStylePageTopBar
import com.peldavo.claw.common.ui.ImeAwareScrollBinding
import com.peldavo.claw.common.ui.UniClawActionButton
import com.peldavo.claw.common.ui.UniClawAvatarFrame
import com.peldavo.claw.common.ui.rememberImeAwareScrollController
import com.peldavo.claw.common.ui.theme.UniClawDesignSpec
import com.peldavo.claw.common.ui.theme.UniClawPageStyle
import com.peldavo.claw.common.ui.theme.dpText
import com.peldavo.claw.common.ui.theme.pageHorizontalPadding
import com.peldavo.claw.common.ui.theme.uniclawClickable
import com.peldavo.claw.pages.adoptclaw.viewmodel.AdoptClawViewModel
import com.peldavo.claw.pages.discover.viewmodel.DiscoverShareAgentLaunchBridge
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Entry composable for the page. The model defaults to the instance that viewModel() returns for
 * the current owner. The dialog flags are plain remember state and reset on configuration change.
 * The pending capture Uri is rememberSaveable, so it survives one.
 */
@Composable
fun AdoptClawScreen(
    model: AdoptClawViewModel = viewModel()
) {
    // Combined with the loading flag, this decides whether the create button in the bottom bar is
    // enabled. The cancel button ignores it.
    val canAdopt = model.canAdopt
    // While loading is true, the avatar grid, the name field and the create button are all
    // disabled. Cancel stays clickable.
    val isLoading = model.isLoading.collectAsState()
    val showAvatarSourceDialog = remember { mutableStateOf(false) }
    val showCameraPermissionDisclosure = remember { mutableStateOf(false) }
    // Holds the file the camera writes into while another activity is in front. It is set by
    // launchTakeAvatarPhoto and cleared by the capture callback, a failed permission result or the
    // disclosure's dismiss path.
    val pendingAvatarCaptureUri = rememberSaveable { mutableStateOf<Uri?>(null) }
    // Remembered with no keys, so the preset token list is built on first composition and reused
    // afterwards.
    val avatarTokens = remember { DefaultAvatarCatalog.agentSetupTokens() }
    val context = LocalContext.current
    val focusManager = LocalFocusManager.current
    val coroutineScope = rememberCoroutineScope()
    val scrollState = rememberScrollState()
    val imeAwareScrollController = rememberImeAwareScrollController(scrollState)
    // These strings are resolved here, during composition, because the launcher callbacks and
    // coroutines that show them run outside composition, where stringResource cannot be called.
    val avatarCropFailedMessage = stringResource(R.string.pages_profile_avatar_crop_failed)
    val cameraPermissionDeniedMessage = stringResource(R.string.pages_profile_avatar_camera_permission_denied)

    // Keyed on Unit, so this runs once each time the screen enters composition. The pending
    // create-then-share flag is consumed from the bridge and handed to the model.
    LaunchedEffect(Unit) {
        model.setContinueToShareAfterCreate(DiscoverShareAgentLaunchBridge.consumeCreateThenSharePending())
    }

    // Shared by the gallery and camera result callbacks. It launches on the screen's own coroutine
    // scope, so a crop still running when the screen leaves composition is cancelled with that
    // scope.
    fun cropAndUpdateAvatar(sourceUri: Uri) {
        coroutineScope.launch {
            // Cropping runs on the IO dispatcher. Any exception it throws other than cancellation,
            // or one from updateAvatar's input, ends up as the crop-failed message instead of
            // escaping the coroutine.
            val cropped = runCatching {
                withContext(Dispatchers.IO) { cropSquareAvatar(context, sourceUri) }
            }
            // A successful crop result goes straight to updateAvatar. Rethrowing
            // CancellationException keeps scope cancellation from being reported to the user as a
            // failed crop.
            cropped.fold(
                onSuccess = { model.updateAvatar(it) },
                onFailure = {
                    if (it is CancellationException) throw it
                    model.emitErrorForUi(avatarCropFailedMessage)
                },
            )
        }
    }

    // GetContent yields null when the user backs out of the picker. In that case nothing is
    // cropped and no message is shown.
    val pickAvatarLauncher =
        rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
            if (uri != null) {
                cropAndUpdateAvatar(uri)
            }
        }
    // TakePicture writes into the Uri passed at launch and reports only success or failure. The
    // Uri is read from saved state and cleared before the check, so a cancelled capture leaves no
    // stale target for the next attempt.
    val takeAvatarPictureLauncher =
        rememberLauncherForActivityResult(ActivityResultContracts.TakePicture()) { isSuccess ->
            val sourceUri = pendingAvatarCaptureUri.value
            pendingAvatarCaptureUri.value = null
            if (isSuccess && sourceUri != null) {
                cropAndUpdateAvatar(sourceUri)
            }
        }
    // Runs after the disclosure dialog has led to a system permission request. If permission is
    // granted and the saved Uri is still present, the camera opens on that same file. In every
    // other case the pending Uri is cleared and the denial message is shown. Example: the Uri is
    // saved, the user taps deny, isGranted is false, the Uri becomes null and the error is
    // emitted.
    val cameraPermissionLauncher =
        rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { isGranted ->
            val sourceUri = pendingAvatarCaptureUri.value
            if (isGranted && sourceUri != null) {
                takeAvatarPictureLauncher.launch(sourceUri)
            } else {
                pendingAvatarCaptureUri.value = null
                model.emitErrorForUi(cameraPermissionDeniedMessage)
            }
        }
    // Navigation sits in a LaunchedEffect keyed on successRoute. It therefore fires once per route
    // value rather than on every recomposition while adoptSuccess stays true.
    if (model.adoptSuccess) {
        LaunchedEffect(model.successRoute) {
            // The second argument is the share-agent list page when
            // shouldClearShareAgentListOnSuccess is set, and this page otherwise. The third
            // argument is always true.
            RouterManager.navigate(
                model.successRoute,
                if (model.shouldClearShareAgentListOnSuccess) "pages/discover/share-agent" else "pages/adoptclaw",
                true
            )
        }
    }

    // Receives the same controller that the container, the name field and the trailing spacer
    // report their layout positions to, and that the name field reports focus changes to.
    ImeAwareScrollBinding(
        controller = imeAwareScrollController
    )

    // The dialogs are emitted inside PageWrapper after the main Column, so they compose above the
    // form rather than inside its scroll.
    PageWrapper(model) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .background(UniClawPageStyle.pageBackground),
        ) {
            GroupStylePageTopBar(title = stringResource(R.string.pages_adoptclaw_title))

            // This Box overlays the bottom bar on the scrolling column. Its position callback is
            // remembered per controller, so the same callback instance is reused across
            // recompositions.
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .onGloballyPositioned(
                        remember(imeAwareScrollController) { AdoptClawContainerPositioned(imeAwareScrollController) },
                    ),
            ) {
                // imePadding comes after verticalScroll, so the keyboard inset is added inside the
                // scrolled content. That lengthens the scroll range, letting lower fields be
                // scrolled above the keyboard.
                Column(
                    modifier = Modifier
                        .fillMaxSize()
                        .verticalScroll(scrollState)
                        .imePadding()
                        .padding(horizontal = pageHorizontalPadding),
                ) {
                    Text(
                        text = stringResource(R.string.pages_adoptclaw_subtitle),
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(start = 4.dp, top = 32.dp, end = 4.dp, bottom = 0.dp),
                        color = UniClawDesignSpec.Colors.textSecondary,
                        textAlign = TextAlign.Center,
                        style = TextStyle(
                            fontSize = 16.dpText,
                            fontWeight = FontWeight.W400,
                            lineHeight = 24.dpText,
                            platformStyle = PlatformTextStyle(
                                includeFontPadding = false,
                            ),
                        ),
                    )

                    AdoptClawFieldLabel(
                        text = stringResource(R.string.pages_adoptclaw_avatar_label),
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(start = 4.dp, top = 32.dp, end = 4.dp, bottom = 0.dp),
                    )

                    // The model's avatar string drives which option shows the check badge. The
                    // claw name doubles as the fallback label for every avatar. The custom-slot
                    // callback is remembered without keys, which works because the flag state it
                    // wraps is itself remembered.
                    AdoptClawAvatarGrid(
                        avatarTokens = avatarTokens,
                        selectedAvatar = model.avatarUrl,
                        fallbackLabel = model.clawName,
                        enabled = !isLoading.value,
                        onAvatarSelected = AdoptClawAvatarUpdate(model),
                        onCustomAvatarClick = remember { AdoptClawShowAvatarSourceDialog(showAvatarSourceDialog) },
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(start = 4.dp, top = 16.dp, end = 4.dp, bottom = 0.dp),
                    )

                    AdoptClawFieldLabel(
                        text = stringResource(R.string.pages_adoptclaw_name_label),
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(start = 4.dp, top = 24.dp, end = 4.dp, bottom = 0.dp),
                    )

                    // The field is controlled: it shows model.clawName, and each edit goes back to
                    // the model before it appears on screen.
                    AdoptClawNameInput(
                        value = model.clawName,
                        onValueChange = AdoptClawNameUpdate(model),
                        placeholder = stringResource(R.string.pages_adoptclaw_name_hint),
                        enabled = !isLoading.value,
                        onDone = AdoptClawClearFocus(focusManager),
                        onTextFieldFocusChanged = remember(imeAwareScrollController) {
                            AdoptClawFocusChanged(imeAwareScrollController)
                        },
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(start = 4.dp, top = 4.dp, end = 4.dp, bottom = 0.dp)
                            .onGloballyPositioned(
                                remember(imeAwareScrollController) { AdoptClawNameFieldPositioned(imeAwareScrollController) },
                            ),
                    )

                    AdoptClawInfoCard(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(start = 4.dp, top = 32.dp, end = 4.dp, bottom = 0.dp),
                    )

                    // Empty 112 dp block at the end of the scroll content. It gives the tip card
                    // room to scroll clear of the bottom bar drawn over it, and it reports its
                    // position to the IME controller.
                    Box(
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(112.dp)
                            .onGloballyPositioned(
                                remember(imeAwareScrollController) { AdoptClawCreateButtonPositioned(imeAwareScrollController) },
                            ),
                    )
                }

                // Aligned to the bottom of the overlaying Box rather than placed in the scrolling
                // column, so it stays fixed while the form scrolls beneath it.
                AdoptClawBottomBar(
                    enabled = canAdopt && !isLoading.value,
                    onCancel = AdoptClawBackAction,
                    onCreate = AdoptClawAdoptAction(model),
                    modifier = Modifier.align(Alignment.BottomCenter),
                )
            }
        }

        // The take-photo callback receives everything the camera path needs. That is the dialog
        // flag, the model and crop-failed text for errors, the context and capture launcher, the
        // saveable Uri and the disclosure flag.
        if (showAvatarSourceDialog.value) {
            AvatarSourcePickerDialog(
                onDismiss = remember { AdoptClawHideAvatarSourceDialog(showAvatarSourceDialog) },
                onTakePhoto = AdoptClawTakeAvatarPhoto(
                    showAvatarSourceDialog,
                    model,
                    avatarCropFailedMessage,
                    context,
                    takeAvatarPictureLauncher,
                    pendingAvatarCaptureUri,
                    showCameraPermissionDisclosure,
                ),
                onPickFromAlbum = AdoptClawPickAvatarFromAlbum(pickAvatarLauncher, showAvatarSourceDialog),
            )
        }

        // Shown instead of going straight to the system prompt. Confirm receives the permission
        // launcher, while dismiss receives the pending capture Uri state along with its own flag.
        if (showCameraPermissionDisclosure.value) {
            RuntimePermissionDisclosureDialog(
                titleRes = R.string.common_permission_camera_avatar_title,
                messageRes = R.string.common_permission_camera_avatar_message,
                onConfirm = AdoptClawRequestCameraPermission(cameraPermissionLauncher, showCameraPermissionDisclosure),
                onDismiss = remember {
                    AdoptClawDismissCameraDisclosure(showCameraPermissionDisclosure, pendingAvatarCaptureUri)
                },
            )
        }
    }
}

@Composable
private fun AdoptClawFieldLabel(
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

/**
 * The preset tokens plus one blank slot are split into rows of four, with a 16 dp gap between
 * items and a 327 dp width cap. Example: seven tokens give eight items, which is two full rows.
 * Eight tokens give nine items, which is rows of 4, 4 and 1, with the custom slot alone on the
 * last row. A full row is 4 × 64 + 3 × 16 = 304 dp, inside the cap.
 */
@Composable
private fun AdoptClawAvatarGrid(
    avatarTokens: List<String>,
    selectedAvatar: String,
    fallbackLabel: String,
    enabled: Boolean,
    onAvatarSelected: (String) -> Unit,
    onCustomAvatarClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    Column(
        modifier = modifier.widthIn(max = 327.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        // The trailing blank slot is rendered as the custom-avatar option.
        val items = avatarTokens + ""
        items.chunked(4).forEach { rowItems ->
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(16.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                rowItems.forEach { token ->
                    if (token.isBlank()) {
                        AdoptClawCustomAvatarOption(
                            selectedAvatar = selectedAvatar,
                            selected = selectedAvatar.trim().isNotBlank() && selectedAvatar.trim() !in avatarTokens,
                            fallbackLabel = fallbackLabel,
                            enabled = enabled,
                            onClick = onCustomAvatarClick,
                        )
                    } else {
                        AdoptClawAvatarOption(
                            avatarToken = token,
                            selected = selectedAvatar.trim() == token,
                            fallbackLabel = fallbackLabel,
                            enabled = enabled,
                            onClick = remember(onAvatarSelected, token) {
                                {
                                    onAvatarSelected(token)
                                }
                            },
                        )
                    }
                }
            }
        }
    }
}

/**
 * A preset option in a 64 dp box. The check badge is stacked over the avatar, and the box's
 * TopCenter alignment places it.
 */
@Composable
private fun AdoptClawAvatarOption(
    avatarToken: String,
    selected: Boolean,
    fallbackLabel: String,
    enabled: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    Box(
        modifier = modifier.size(64.dp),
        contentAlignment = Alignment.TopCenter,
    ) {
        // The whole avatar is the click target, without ripple. Clicks are dropped while enabled
        // is false.
        AvatarView(
            fallbackLabel,
            true,
            64.dp,
            Modifier.noRippleClickable(enabled, onClick),
            avatarToken,
            stringResource(R.string.pages_guide_popup_fab_label),
            AvatarRole.LOBSTER,
        )
        AdoptClawAvatarSelectedBadge(
            visible = selected,
        )
    }
}

/**
 * When selected, the custom slot shows the chosen avatar with an edit badge in the bottom-end
 * corner. Otherwise it shows an empty frame with a plus mark. Both states send clicks to onClick,
 * which opens the source picker.
 */
@Composable
private fun AdoptClawCustomAvatarOption(
    selectedAvatar: String,
    selected: Boolean,
    fallbackLabel: String,
    enabled: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    Box(
        modifier = modifier.size(64.dp),
        contentAlignment = Alignment.TopCenter,
    ) {
        if (selected) {
            AvatarView(
                fallbackLabel,
                true,
                64.dp,
                Modifier.noRippleClickable(enabled, onClick),
                selectedAvatar,
                stringResource(R.string.pages_guide_popup_fab_label),
                AvatarRole.LOBSTER,
            )
            AdoptClawCustomAvatarEditBadge(
                modifier = Modifier.align(Alignment.BottomEnd),
            )
        } else {
            UniClawAvatarFrame(
                64.dp,
                Modifier.noRippleClickable(enabled, onClick),
                UniClawDesignSpec.Avatar.actionBackground,
            ) {}
            // The mark's own box is 64 dp, so the plus is centred over the frame drawn just before
            // it in the same stacking Box.
            AdoptClawCustomAvatarAddMark()
        }
        AdoptClawAvatarSelectedBadge(visible = selected)
    }
}

@Composable
private fun AdoptClawCustomAvatarAddMark(
    modifier: Modifier = Modifier,
) {
    Box(
        modifier = modifier.size(64.dp),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            text = "+",
            color = Color(0xFFA6A6A6),
            textAlign = TextAlign.Center,
            style = UniClawDesignSpec.Type.h1.copy(
                color = Color(0xFFA6A6A6),
                fontWeight = FontWeight.W400,
            ),
        )
    }
}

@Composable
private fun AdoptClawCustomAvatarEditBadge(
    modifier: Modifier = Modifier,
) {
    Image(
        painter = painterResource(id = R.drawable.uniclaw_avatar_custom_edit_badge),
        contentDescription = null,
        modifier = modifier.size(24.dp),
        contentScale = ContentScale.Fit,
    )
}

/**
 * composed lets the MutableInteractionSource be remembered per modified element. A null indication
 * removes visual press feedback, and enabled set to false makes the element ignore clicks.
 */
private fun Modifier.noRippleClickable(
    enabled: Boolean,
    onClick: () -> Unit,
): Modifier = composed {
    val interactionSource = remember { MutableInteractionSource() }

    clickable(
        interactionSource = interactionSource,
        indication = null,
        enabled = enabled,
        onClick = onClick,
    )
}

/**
 * Returns before emitting anything when not visible, so an unselected option has no badge node at
 * all.
 */
@Composable
private fun AdoptClawAvatarSelectedBadge(
    visible: Boolean,
    modifier: Modifier = Modifier,
) {
    if (!visible) return

    // A start padding of 44 dp plus a 20 dp size makes this element 64 dp wide. Centred in the 64
    // dp option box, it starts at 0, so the icon occupies x 44 to 64, the top-right corner of the
    // avatar.
    Image(
        painter = painterResource(id = R.drawable.uniclaw_selection_check_selected),
        contentDescription = null,
        modifier = modifier
            .padding(start = 44.dp)
            .size(20.dp),
        contentScale = ContentScale.Fit,
    )
}

/**
 * Single-line name field. Focus is tracked locally for the border colour and forwarded to the
 * caller, and the keyboard's Done action runs onDone.
 */
@Composable
private fun AdoptClawNameInput(
    value: String,
    onValueChange: (String) -> Unit,
    placeholder: String,
    enabled: Boolean,
    onDone: () -> Unit,
    onTextFieldFocusChanged: (Boolean) -> Unit,
    modifier: Modifier = Modifier,
) {
    // Local to this composable and not saveable, so it starts false again if the field is
    // recreated.
    var isFocused by remember { mutableStateOf(false) }
    val shape = RoundedCornerShape(UniClawDesignSpec.Radius.input)
    val borderColor = if (isFocused) {
        UniClawDesignSpec.Colors.buttonBgPrimary
    } else {
        UniClawDesignSpec.Colors.borderStrong
    }

    Box(
        modifier = modifier
            .height(UniClawDesignSpec.Size.inputHeight)
            .clip(shape)
            .background(UniClawDesignSpec.Colors.bgSurface)
            .border(1.dp, borderColor, shape)
            .padding(horizontal = 16.dp),
        contentAlignment = Alignment.CenterStart,
    ) {
        BasicTextField(
            value = value,
            onValueChange = onValueChange,
            modifier = Modifier
                .fillMaxWidth()
                .onFocusChanged { focusState ->
                    isFocused = focusState.isFocused
                    // Forwarded on every focus event, including the initial unfocused one, so the
                    // caller sees both gaining and losing focus.
                    onTextFieldFocusChanged(focusState.isFocused)
                },
            enabled = enabled,
            textStyle = UniClawDesignSpec.Type.input,
            keyboardOptions = KeyboardOptions(
                keyboardType = KeyboardType.Text,
                imeAction = ImeAction.Done,
            ),
            keyboardActions = KeyboardActions(onDone = { onDone() }),
            singleLine = true,
            decorationBox = { innerTextField ->
                if (value.isBlank()) {
                    Text(
                        text = placeholder,
                        color = UniClawDesignSpec.Colors.textPlaceholder,
                        style = UniClawDesignSpec.Type.inputPlaceholder,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
                innerTextField()
            },
        )
    }
}

/**
 * A tip row with a fixed 68 dp height on a 10% alpha brand-blue background. The text takes the
 * width left over after the 22 dp icon and a 10 dp gap.
 */
@Composable
private fun AdoptClawInfoCard(
    modifier: Modifier = Modifier,
) {
    Row(
        modifier = modifier
            .height(68.dp)
            .clip(RoundedCornerShape(UniClawDesignSpec.Radius.input))
            .background(UniClawDesignSpec.Colors.brandBlue.copy(alpha = 0.1f))
            .padding(horizontal = 12.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(
            imageVector = Icons.Outlined.Info,
            contentDescription = null,
            modifier = Modifier.size(22.dp),
            tint = UniClawDesignSpec.Colors.brandBlue,
        )
        Text(
            text = stringResource(R.string.pages_adoptclaw_tip),
            modifier = Modifier
                .weight(1f)
                .padding(start = 10.dp),
            color = UniClawDesignSpec.Colors.brandBlue,
            style = TextStyle(
                fontSize = 14.dpText,
                fontWeight = FontWeight.W400,
                lineHeight = 22.dpText,
                platformStyle = PlatformTextStyle(
                    includeFontPadding = false,
                ),
            ),
        )
    }
}

/**
 * Painted with the page background, so scrolled content does not show through behind the buttons.
 * Navigation-bar and IME padding lift the bar above the system bar and the keyboard.
 */
@Composable
private fun AdoptClawBottomBar(
    enabled: Boolean,
    onCancel: () -> Unit,
    onCreate: () -> Unit,
    modifier: Modifier = Modifier,
) {
    Row(
        modifier = modifier
            .fillMaxWidth()
            .background(UniClawPageStyle.pageBackground)
            .navigationBarsPadding()
            .imePadding()
            .padding(horizontal = pageHorizontalPadding, vertical = 8.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Cancel has a fixed width of 120 dp. After the 12 dp gap, the create button's weight
        // gives it all the remaining width.
        AdoptClawCancelButton(
            onClick = onCancel,
            modifier = Modifier.width(120.dp),
        )
        UniClawActionButton(
            text = stringResource(R.string.pages_adoptclaw_button),
            onClick = onCreate,
            enabled = enabled,
            modifier = Modifier.weight(1f),
        )
    }
}

/**
 * The same shape is used for clipping, the border and the click modifier, so the background and
 * click handling follow the rounded corners.
 */
@Composable
private fun AdoptClawCancelButton(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val shape = RoundedCornerShape(UniClawDesignSpec.Radius.actionButton)
    Box(
        modifier = modifier
            .height(UniClawDesignSpec.Size.actionButtonHeight)
            .clip(shape)
            .background(UniClawDesignSpec.Colors.bgSecondary)
            .border(width = 1.dp, color = UniClawDesignSpec.Colors.borderStrong, shape = shape)
            .uniclawClickable(shape = shape, onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            text = stringResource(R.string.common_action_cancel),
            color = UniClawDesignSpec.Colors.textPrimary,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            style = UniClawDesignSpec.Type.actionButton.copy(color = UniClawDesignSpec.Colors.textPrimary),
        )
    }
}

/**
 * Creates the capture file, then opens the camera, or the permission disclosure first.
 */
internal fun launchTakeAvatarPhoto(
    viewModel: AdoptClawViewModel,
    avatarCropFailedText: String,
    context: Context,
    takeAvatarPictureLauncher: ManagedActivityResultLauncher<Uri, Boolean>,
    pendingAvatarCaptureUri: MutableState<Uri?>,
    showCameraPermissionDisclosure: MutableState<Boolean>,
) {
    // Any failure while creating the capture file becomes null here. It is then reported with the
    // crop-failed message, and neither the camera nor the disclosure opens.
    val sourceUri = runCatching { ImagePicker.createImageCaptureUri(context) }.getOrNull()
    if (sourceUri == null) {
        viewModel.emitErrorForUi(avatarCropFailedText)
        return
    }

    // The Uri is stored before either branch, so the capture callback, or later the permission
    // callback after the disclosure, can read it back.
    pendingAvatarCaptureUri.value = sourceUri
    // If permission is already granted, the camera opens immediately. Otherwise only the
    // disclosure flag is set, and the system request is left to that dialog.
    if (ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) ==
        PackageManager.PERMISSION_GRANTED
    ) {
        takeAvatarPictureLauncher.launch(sourceUri)
    } else {
        showCameraPermissionDisclosure.value = true
    }
}
