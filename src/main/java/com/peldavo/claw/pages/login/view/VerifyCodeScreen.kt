/*
 * Shows a verification code entry screen with a code length of 6. It keeps a TextFieldValue mirror
 * of the view model's code and drives input focus and the soft keyboard. On first composition, and
 * on a resume that follows a stop, it calls requestCodeInputFocus. That function syncs the mirror,
 * then checks hasPlacedCodeInput up to four times, 120 ms apart, before requesting focus and
 * showing the keyboard. Once the view model reports login success the screen navigates away, and
 * the resend link is enabled only when its cooldown reaches zero.
 */
package com.peldavo.claw.pages.login.view

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Spacer
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.platform.SoftwareKeyboardController
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.viewmodel.compose.viewModel

import com.peldavo.claw.R
import com.peldavo.claw.common.base.PageWrapper
import com.peldavo.claw.common.input.rebuildTextInputConnection
import com.peldavo.claw.common.router.RouterManager
import com.peldavo.claw.common.ui.PageTopBar
import com.peldavo.claw.common.ui.theme.UniClawDesignSpec
import com.peldavo.claw.common.ui.theme.UniClawPageStyle
import com.peldavo.claw.common.ui.theme.pageHorizontalPadding
import com.peldavo.claw.pages.login.viewmodel.VerifyCodeViewModel

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

@Composable
fun VerifyCodeScreen(
    method: String,
    identifier: String,
    inviteCode: String = "",
    groupId: String = "",
    cooldown: Int = 60,
    viewModel: VerifyCodeViewModel = viewModel(
        factory = remember(cooldown) {
            // The factory is remembered per cooldown value, and viewModel() only uses a factory
            // when no instance of this view model exists yet in the store, so a later cooldown
            // change does not replace an existing view model.
            VerifyCodeViewModelFactory(cooldown)
        }
    ),
) {
    val lifecycleOwner = LocalLifecycleOwner.current
    val keyboardController = LocalSoftwareKeyboardController.current
    val focusManager = LocalFocusManager.current
    val coroutineScope = rememberCoroutineScope()
    // Set on ON_STOP, so focus is requested again only on a resume that follows a stop, not on the
    // first resume after entering the screen.
    val shouldRestoreFocusAfterResume = remember { mutableStateOf(false) }
    // Also caps the cursor index in requestCodeInputFocus.
    val codeLength = 6
    // Built once with the cursor at the end of the current code; later code changes are copied in
    // by the effect keyed on viewModel.code.
    val codeInputValue = remember {
        mutableStateOf(TextFieldValue(viewModel.code, TextRange(viewModel.code.length)))
    }
    // Passed down as isCodeInputFocused; nothing in this function writes it.
    val hasInputFocus = remember { mutableStateOf(false) }
    // Nothing in this function sets it to true; requestCodeInputFocus only attempts focus while it
    // is true and otherwise waits and retries.
    val hasPlacedCodeInput = remember { mutableStateOf(false) }
    val codeInputFocusRequester = remember { FocusRequester() }

    if (viewModel.loginSuccess) {
        // This effect exists only while loginSuccess is true: it starts when that turns true,
        // restarts if targetRoute changes meanwhile, and is cancelled if loginSuccess turns false.
        LaunchedEffect(viewModel.targetRoute) {
            // For example "pages/chat/room" goes through navigateFromLoginToChat, while
            // "pages/home" goes through navigate; both pass "pages/login" and true.
            if (viewModel.targetRoute.startsWith("pages/chat")) {
                RouterManager.navigateFromLoginToChat(viewModel.targetRoute, "pages/login", true)
            } else {
                RouterManager.navigate(viewModel.targetRoute, "pages/login", true)
            }
        }
    }

    LaunchedEffect(viewModel.code) {
        // 保证显示值始终和真实文本同源。
        if (viewModel.code != codeInputValue.value.text) {
            codeInputValue.value = TextFieldValue(
                text = viewModel.code,
                selection = TextRange(viewModel.code.length),
            )
        }
    }

    // The observer is built and registered again whenever lifecycleOwner changes; the result built
    // from the owner and observer is what DisposableEffect runs when the owner changes or the
    // screen leaves composition.
    DisposableEffect(lifecycleOwner) {
        val observer = LifecycleEventObserver { _, event ->
            when (event) {
                Lifecycle.Event.ON_STOP -> {
                    // force = true clears focus even when the focused node would not release it,
                    // so the stop is remembered whatever the input's state.
                    focusManager.clearFocus(force = true)
                    shouldRestoreFocusAfterResume.value = true
                }

                Lifecycle.Event.ON_RESUME -> {
                    // Example: on entry ON_RESUME sees false and does nothing, because the initial
                    // LaunchedEffect handles focus; after ON_STOP and a return, it sees true,
                    // resets it, and makes one retrying request that also rebuilds the input
                    // connection first.
                    if (shouldRestoreFocusAfterResume.value) {
                        shouldRestoreFocusAfterResume.value = false
                        requestCodeInputFocus(
                            viewModel = viewModel,
                            codeLength = codeLength,
                            scope = coroutineScope,
                            codeInputValue = codeInputValue,
                            focusManager = focusManager,
                            keyboardController = keyboardController,
                            hasPlacedCodeInput = hasPlacedCodeInput,
                            codeInputFocusRequester = codeInputFocusRequester,
                            retryUntilReady = true,
                            rebuildInputConnection = true,
                        )
                    }
                }

                else -> Unit
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        LifecycleObserverDisposable(lifecycleOwner, observer)
    }

    PageWrapper(viewModel = viewModel) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .background(UniClawPageStyle.pageBackground),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            PageTopBar(
                title = stringResource(R.string.pages_verify_title),
                backgroundColor = UniClawPageStyle.pageBackground,
                showBottomDivider = true,
                dividerColor = UniClawDesignSpec.Colors.borderStrong,
            )

            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(start = pageHorizontalPadding, end = pageHorizontalPadding, top = 32.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Text(
                    text = stringResource(R.string.pages_verify_content_title),
                    color = UniClawDesignSpec.Colors.textPrimary,
                    style = UniClawDesignSpec.Type.h1,
                )
                // Any method other than "email" gets the phone subtitle.
                Text(
                    text = if (method == "email") {
                        stringResource(R.string.pages_verify_subtitle_email)
                    } else {
                        stringResource(R.string.pages_verify_subtitle_phone)
                    },
                    modifier = Modifier.fillMaxWidth().padding(top = 16.dp),
                    color = UniClawDesignSpec.Colors.textSecondary,
                    textAlign = TextAlign.Center,
                    style = UniClawDesignSpec.Type.inputPlaceholder,
                )
                // The whole code area is clickable; the action receives the same state holders as
                // the automatic focus requests.
                BoxWithConstraints(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(top = 44.dp)
                        .clickable(
                            onClick = RequestCodeInputFocusAction(
                                viewModel,
                                codeLength,
                                coroutineScope,
                                codeInputValue,
                                focusManager,
                                keyboardController,
                                hasPlacedCodeInput,
                                codeInputFocusRequester,
                            ),
                        ),
                ) {
                    CodeCellsContent(
                        codeLength = codeLength,
                        focusRequester = codeInputFocusRequester,
                        viewModel = viewModel,
                        isCodeInputFocused = hasInputFocus,
                        codeFieldValue = codeInputValue,
                        isCodeInputPlaced = hasPlacedCodeInput,
                        identifier = identifier,
                        method = method,
                        inviteCode = inviteCode,
                        groupId = groupId,
                    )
                }
                Spacer(Modifier.height(32.dp))
                Text(
                    text = stringResource(R.string.pages_verify_resend_prompt),
                    color = UniClawDesignSpec.Colors.textPrimary,
                    style = UniClawDesignSpec.Type.listPreview,
                )
                // Example: with 42 seconds left the text is the resend label followed by "(42s)"
                // in placeholder colour; at 0 it is the plain label in link colour.
                Text(
                    text = if (viewModel.resendCooldownSeconds > 0) {
                        "${stringResource(R.string.pages_verify_resend)}(${viewModel.resendCooldownSeconds}s)"
                    } else {
                        stringResource(R.string.pages_verify_resend)
                    },
                    modifier = Modifier
                        .padding(top = 8.dp)
                        .clickable(
                            interactionSource = remember { MutableInteractionSource() },
                            indication = null,
                            enabled = viewModel.resendCooldownSeconds == 0,
                            onClick = ResendCodeAction(viewModel, identifier),
                        ),
                    color = if (viewModel.resendCooldownSeconds > 0) {
                        UniClawDesignSpec.Colors.textPlaceholder
                    } else {
                        UniClawDesignSpec.Colors.textLink
                    },
                    style = UniClawDesignSpec.Type.listPreview,
                )
            }
        }
    }

    // 首次进入页面后立即拉起输入法。
    LaunchedEffect(Unit) {
        // Keyed on Unit, so it runs once each time the screen enters composition; the retries
        // cover the period before the code input reports that it is placed.
        requestCodeInputFocus(
            viewModel = viewModel,
            codeLength = codeLength,
            scope = coroutineScope,
            codeInputValue = codeInputValue,
            focusManager = focusManager,
            keyboardController = keyboardController,
            hasPlacedCodeInput = hasPlacedCodeInput,
            codeInputFocusRequester = codeInputFocusRequester,
            retryUntilReady = true,
        )
    }
}

/**
 * 统一申请验证码输入焦点和输入法。
 *
 * 输入框尚未放置或焦点请求被拒绝时，按 120ms 间隔重试（retryUntilReady 时最多 4 次）。
 */
internal fun requestCodeInputFocus(
    viewModel: VerifyCodeViewModel,
    codeLength: Int,
    scope: CoroutineScope,
    codeInputValue: MutableState<TextFieldValue>,
    focusManager: androidx.compose.ui.focus.FocusManager,
    keyboardController: SoftwareKeyboardController?,
    hasPlacedCodeInput: MutableState<Boolean>,
    codeInputFocusRequester: FocusRequester,
    retryUntilReady: Boolean,
    rebuildInputConnection: Boolean = false,
) {
    // 光标位置不超过验证码长度。
    val selectionIndex = viewModel.code.length.coerceAtMost(codeLength)
    // This runs synchronously before the coroutine, so the mirror matches the code even if focus
    // never succeeds. Example: a code of "12345678" gives selection index 6, because the cursor is
    // capped at codeLength.
    codeInputValue.value = codeInputValue.value.copy(
        text = viewModel.code,
        selection = TextRange(selectionIndex),
    )

    scope.launch {
        // In this file only the resume path passes true, and the rebuild happens before any focus
        // attempt.
        if (rebuildInputConnection) {
            // 恢复场景下先重建输入连接。
            rebuildTextInputConnection(focusManager)
        }
        // With retries there are 4 attempts and delays only between them, so at most 3 × 120 = 360
        // ms of waiting; without retries there is one attempt and no delay.
        val attempts = if (retryUntilReady) 4 else 1
        repeat(attempts) { index ->
            val placed = hasPlacedCodeInput.value
            if (placed) {
                // An IllegalStateException from requestFocus counts as a failed attempt, so the
                // loop retries; any other exception is rethrown and escapes the coroutine.
                val requested = runCatching {
                    codeInputFocusRequester.requestFocus()
                }.onFailure {
                    if (it !is IllegalStateException) throw it
                }.isSuccess
                if (requested) {
                    // The keyboard is shown only after focus succeeds; a null controller means
                    // focus is taken without showing it.
                    keyboardController?.show()
                    // Ends the whole coroutine, so no further attempts or delays follow a success.
                    return@launch
                }
            }
            // No delay after the last attempt; if every attempt fails, the coroutine ends without
            // focus or keyboard.
            if (index < attempts - 1) {
                delay(120)
            }
        }
    }
}
