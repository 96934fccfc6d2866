/*
 * Runs the SMS check that comes before account cancellation, in two stages held in local state. In
 * REQUEST_CODE the masked phone and a send button are shown. A successful send switches to
 * VERIFY_CODE, where six cells are drawn over an invisible number field. The view model owns the
 * phone, the code, the send cooldown and the verification result. A local TextFieldValue mirrors
 * model.code so the cursor can be placed. requestCodeInputFocus brings up focus and the keyboard
 * when the stage is entered, when the cells are tapped, and on resume after a stop. When
 * verifyPassed turns true, the screen routes to the confirm page.
 */
package com.peldavo.claw.pages.compliance.view

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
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
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.platform.SoftwareKeyboardController
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.PlatformTextStyle
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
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
import com.peldavo.claw.common.ui.GroupStylePageTopBar
import com.peldavo.claw.common.ui.UniClawActionButton
import com.peldavo.claw.common.ui.theme.UniClawDesignSpec
import com.peldavo.claw.common.ui.theme.UniClawPageStyle
import com.peldavo.claw.common.ui.theme.dpText
import com.peldavo.claw.common.ui.theme.pageHorizontalPadding
import com.peldavo.claw.pages.compliance.viewmodel.AccountCancelVerifyViewModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Length at which the code is auto-submitted. It also caps the cursor position and the highlighted
 * cell index.
 */
internal const val ACCOUNT_CANCEL_VERIFY_CODE_LENGTH = 6

@Composable
fun AccountCancelVerifyScreen(
    model: AccountCancelVerifyViewModel = viewModel()
){
    // Held with remember only, so every new composition of this screen starts at REQUEST_CODE. It
    // is read by the effects, the back handler and the focus helper.
    val currentStage = remember { mutableStateOf(AccountCancelVerifyStage.REQUEST_CODE) }
    val codeFocusRequester = remember { FocusRequester() }
    val lifecycleOwner = LocalLifecycleOwner.current
    val keyboard = LocalSoftwareKeyboardController.current
    val focusManager = LocalFocusManager.current
    val scope = rememberCoroutineScope()
    // Set on ON_STOP and cleared on the next ON_RESUME, so the heavier refocus runs only after the
    // screen has really been stopped, not on the first resume.
    val shouldRefocusCodeOnResume = remember { mutableStateOf(false) }
    // Holds text and selection for the hidden field, starting from model.code with the cursor at
    // its end. It is written by typing, by the model.code effect, by back handling and by the
    // focus helper.
    val codeTextField = remember {
        mutableStateOf(TextFieldValue(model.code, TextRange(model.code.length)))
    }
    // Keyed on Unit, so the phone is loaded once each time this screen enters composition.
    LaunchedEffect(Unit) {
        model.loadPhone()
    }
    // Reruns on every change of verifyPassed. Navigation happens first and consumeVerifyPassed is
    // called after it, only when the flag is true.
    LaunchedEffect(model.verifyPassed) {
        if (model.verifyPassed) {
            RouterManager.navigate("pages/account/cancel/confirm")
            model.consumeVerifyPassed()
        }
    }
    // Reruns whenever model.code changes. The text is copied into the local field only when it
    // differs, so a keystroke that already set the same text keeps its selection.
    LaunchedEffect(model.code) {
        if (model.code != codeTextField.value.text) {
            codeTextField.value = TextFieldValue(model.code, TextRange(model.code.length))
        }
        // Submit automatically once the full code has been entered
        if (
            currentStage.value == AccountCancelVerifyStage.VERIFY_CODE &&
            !model.verifyingCode &&
            model.code.length == ACCOUNT_CANCEL_VERIFY_CODE_LENGTH
        ) {
            // Auto-submit fires when the code reaches 6 characters while in VERIFY_CODE and not
            // already verifying. For example, typing the sixth digit after "12345" triggers it.
            // Since the effect is keyed on the code, a rejected six-digit code is not resubmitted
            // until it is edited.
            model.verifyCode()
        }
    }
    // Runs on every stage change, including the initial REQUEST_CODE. The helper returns at once
    // outside VERIFY_CODE, so focus is only requested on entering verification.
    LaunchedEffect(currentStage.value) {
        requestCodeInputFocus(
            model = model,
            scope = scope,
            stage = currentStage,
            codeTextField = codeTextField,
            focusManager = focusManager,
            focusRequester = codeFocusRequester,
            keyboard = keyboard,
            retry = false
        )
    }
    // The observer is tied to the current lifecycle owner and removed on dispose, so it never
    // outlives the screen. It reads the remembered states, so it always sees the current stage and
    // code.
    DisposableEffect(lifecycleOwner) {
        val observer = LifecycleEventObserver { _, event ->
            when (event) {
                Lifecycle.Event.ON_STOP -> {
                    // Forced clear drops focus even if the focused node would resist. This is why
                    // the field has to be refocused on return.
                    focusManager.clearFocus(force = true)
                    shouldRefocusCodeOnResume.value = true
                }

                Lifecycle.Event.ON_RESUME -> {
                    if (shouldRefocusCodeOnResume.value) {
                        shouldRefocusCodeOnResume.value = false
                        // On return from background the input connection is rebuilt and focus is
                        // retried several times. The method's own note explains the retries.
                        requestCodeInputFocus(
                            model = model,
                            scope = scope,
                            stage = currentStage,
                            codeTextField = codeTextField,
                            focusManager = focusManager,
                            focusRequester = codeFocusRequester,
                            keyboard = keyboard,
                            retry = true,
                            rebuildInputConnection = true
                        )
                    }
                }

                else -> Unit
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        LifecycleObserverDisposable(lifecycleOwner, observer)
    }
    // The title follows the stage: the input title in VERIFY_CODE, otherwise the general verify
    // title.
    val pageTitle = stringResource(
        if (currentStage.value == AccountCancelVerifyStage.VERIFY_CODE) {
            R.string.pages_account_cancel_verify_input_title
        } else {
            R.string.pages_account_cancel_verify_title
        }
    )
    // During cooldown both the send button and the resend link show the remaining seconds, for
    // example 42 gives "42s". Otherwise they show their string resources.
    val primaryButtonText = if (model.sendCodeCooldownSeconds > 0) {
        "${model.sendCodeCooldownSeconds}s"
    } else {
        stringResource(R.string.pages_account_cancel_verify_send_code)
    }
    val resendText = if (model.sendCodeCooldownSeconds > 0) {
        "${model.sendCodeCooldownSeconds}s"
    } else {
        stringResource(R.string.pages_account_cancel_verify_resend)
    }
    // One handler serves both system back and the top bar. In VERIFY_CODE it clears the code in
    // the model and in the local field and returns to REQUEST_CODE instead of leaving. In
    // REQUEST_CODE it pops the route.
    val handleBack: () -> Unit = {
        if (currentStage.value == AccountCancelVerifyStage.VERIFY_CODE) {
            model.updateCode("")
            codeTextField.value = TextFieldValue("", TextRange.Zero)
            currentStage.value = AccountCancelVerifyStage.REQUEST_CODE
        } else {
            RouterManager.back()
        }
    }
    // Intercepts system back so it follows the same stage-aware path as the top bar arrow.
    BackHandler(onBack = handleBack)
    PageWrapper(model) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .background(UniClawPageStyle.pageBackground)
        ) {
            GroupStylePageTopBar(
                title = pageTitle,
                onBackClick = handleBack
            )
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(horizontal = pageHorizontalPadding)
            ) {
                when (currentStage.value) {
                    AccountCancelVerifyStage.REQUEST_CODE -> {
                        // Sending is blocked while a cooldown is running, when no phone is bound,
                        // or when the raw phone is blank.
                        AccountCancelRequestCodeView(
                            maskedPhone = model.maskedPhone,
                            description = stringResource(R.string.pages_account_cancel_verify_hint),
                            primaryButtonText = primaryButtonText,
                            primaryButtonDisabled = model.sendCodeCooldownSeconds > 0 || !model.hasBoundPhone || model.rawPhone.isBlank(),
                            onRequestCode = SwitchToVerifyAfterSendAction(model, codeTextField, currentStage)
                        )
                    }

                    AccountCancelVerifyStage.VERIFY_CODE -> {
                        // The cells and the hidden field both render codeTextField, so the cursor
                        // set here and by the helper decides where typing continues.
                        AccountCancelVerifyCodeView(
                            value = codeTextField.value,
                            description = stringResource(R.string.pages_account_cancel_verify_code_desc),
                            resendText = resendText,
                            resendDisabled = model.sendCodeCooldownSeconds > 0,
                            focusRequester = codeFocusRequester,
                            onFocusCodeInput = RequestCodeInputFocusAction(
                                model,
                                scope,
                                currentStage,
                                codeTextField,
                                focusManager,
                                codeFocusRequester,
                                keyboard
                            ),
                            onCodeChange = CodeValueChangeHandler(model, codeTextField),
                            onResend = SendCodeAction(model)
                        )
                    }
                }
            }
        }
    }
}

/**
 * Does nothing unless the stage is VERIFY_CODE. It first re-syncs the field text with model.code
 * and puts the cursor at its end, clamped to 6. It then launches a coroutine that can rebuild the
 * input connection before it requests focus and shows the keyboard. With retry, it makes four
 * attempts spaced 120 ms apart, at 0, 120, 240 and 360 ms. Without retry, it makes a single
 * attempt.
 */
internal fun requestCodeInputFocus(
    model: AccountCancelVerifyViewModel,
    scope: CoroutineScope,
    stage: MutableState<AccountCancelVerifyStage>,
    codeTextField: MutableState<TextFieldValue>,
    focusManager: FocusManager,
    focusRequester: FocusRequester,
    keyboard: SoftwareKeyboardController?,
    retry: Boolean,
    rebuildInputConnection: Boolean = false
) {
    if (stage.value != AccountCancelVerifyStage.VERIFY_CODE) return
    // The cursor is clamped so it never passes the code length. For example, "123" gives 3, and an
    // over-long code gives 6.
    val cursor = minOf(model.code.length, ACCOUNT_CANCEL_VERIFY_CODE_LENGTH)
    codeTextField.value = codeTextField.value.copy(
        text = model.code,
        selection = TextRange(cursor)
    )
    // The scope comes from rememberCoroutineScope, so pending retries are cancelled when the
    // screen leaves composition.
    scope.launch {
        if (rebuildInputConnection) {
            // This runs before any focus request, so the requests target the rebuilt connection.
            rebuildTextInputConnection(focusManager)
        }
        // Focus may not stick right after returning to the foreground, so try a few times
        val attempts = if (retry) 4 else 1
        repeat(attempts) { index ->
            if (index > 0) delay(120)
            focusRequester.requestFocus()
            keyboard?.show()
        }
    }
}

/**
 * Switches stage only from the sendCode callback, and only on success. On failure the user stays
 * on the request stage. The code is cleared before the stage changes, so the verify stage opens
 * empty. The stage change then triggers the focus effect.
 */
internal fun switchToVerifyAfterSend(
    model: AccountCancelVerifyViewModel,
    codeTextField: MutableState<TextFieldValue>,
    stage: MutableState<AccountCancelVerifyStage>
) {
    model.sendCode { success ->
        if (!success) return@sendCode
        model.updateCode("")
        codeTextField.value = TextFieldValue("", TextRange.Zero)
        stage.value = AccountCancelVerifyStage.VERIFY_CODE
    }
}

/**
 * Stateless layout of masked phone, hint and send button. All logic, including the disabled rule,
 * comes from the caller.
 */
@Composable
private fun AccountCancelRequestCodeView(
    maskedPhone: String,
    description: String,
    primaryButtonText: String,
    primaryButtonDisabled: Boolean,
    onRequestCode: () -> Unit
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = 40.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Text(
            text = maskedPhone,
            color = UniClawDesignSpec.Colors.textPrimary,
            style = TextStyle(
                fontSize = 32.dpText,
                fontWeight = FontWeight.W600,
                lineHeight = 36.dpText,
                platformStyle = PlatformTextStyle(includeFontPadding = false)
            )
        )
        Text(
            text = description,
            color = UniClawDesignSpec.Colors.textSecondary,
            style = TextStyle(
                fontSize = 16.dpText,
                fontWeight = FontWeight.W500,
                lineHeight = 24.dpText,
                platformStyle = PlatformTextStyle(includeFontPadding = false)
            ),
            textAlign = TextAlign.Center,
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = 14.dp)
        )
        // Disabled state is passed as the inverse of primaryButtonDisabled, so the send click can
        // only fire when the caller allows it.
        UniClawActionButton(
            text = primaryButtonText,
            onClick = onRequestCode,
            enabled = !primaryButtonDisabled,
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 7.dp)
                .padding(top = 44.dp)
        )
    }
}

/**
 * Draws the code as cells from value.text and overlays a transparent BasicTextField that takes the
 * real keyboard input. Below them sits the resend prompt and link.
 */
@Composable
private fun AccountCancelVerifyCodeView(
    value: TextFieldValue,
    description: String,
    resendText: String,
    resendDisabled: Boolean,
    focusRequester: FocusRequester,
    onFocusCodeInput: () -> Unit,
    onCodeChange: (String) -> Unit,
    onResend: () -> Unit
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = 40.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Text(
            text = stringResource(R.string.pages_account_cancel_verify_code_title),
            color = UniClawDesignSpec.Colors.textPrimary,
            style = TextStyle(
                fontSize = 32.dpText,
                fontWeight = FontWeight.W600,
                lineHeight = 36.dpText,
                platformStyle = PlatformTextStyle(includeFontPadding = false)
            )
        )
        Text(
            text = description,
            color = UniClawDesignSpec.Colors.textSecondary,
            style = TextStyle(
                fontSize = 16.dpText,
                fontWeight = FontWeight.W500,
                lineHeight = 24.dpText,
                platformStyle = PlatformTextStyle(includeFontPadding = false)
            ),
            textAlign = TextAlign.Center,
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = 14.dp)
        )
        // Tracks whether the hidden field has focus. It is updated by onFocusChanged and used only
        // to highlight the active cell.
        val isFocused = remember { mutableStateOf(false) }
        // Gives maxWidth for scaling the cells. Tapping anywhere in the box calls onFocusCodeInput
        // to refocus the field.
        BoxWithConstraints(
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = 44.dp)
                .clickable(onClick = onFocusCodeInput)
        ) {
            val cellCount = ACCOUNT_CANCEL_VERIFY_CODE_LENGTH
            val targetWidth = maxWidth
            val idealTotalWidth = UniClawDesignSpec.Size.otpCellWidth * cellCount +
                UniClawDesignSpec.Spacing.otpGap * (cellCount - 1)
            // Shrink the cells when the row would not fit the available width
            val scale = minOf(1f, targetWidth / idealTotalWidth)
            val cellWidth = UniClawDesignSpec.Size.otpCellWidth * scale
            val cellHeight = UniClawDesignSpec.Size.otpCellHeight * scale
            val gap = UniClawDesignSpec.Spacing.otpGap * scale

            Row(
                modifier = Modifier
                    .align(Alignment.Center)
                    .wrapContentWidth(Alignment.CenterHorizontally)
                    .height(cellHeight),
                horizontalArrangement = Arrangement.spacedBy(gap, Alignment.CenterHorizontally),
                verticalAlignment = Alignment.Top
            ) {
                // Each cell shows the character at its index, or nothing when the text is shorter.
                repeat(cellCount) { index ->
                    val char = value.text.getOrNull(index)?.toString().orEmpty()
                    // Points at the next empty cell, clamped to the last one. For "12" it is index
                    // 2. At 6 characters it is 5, but that cell is filled, so none is highlighted.
                    val activeIndex = minOf(value.text.length, ACCOUNT_CANCEL_VERIFY_CODE_LENGTH - 1)
                    // A cell is highlighted only when the field is focused, the cell is empty, and
                    // it is the next position to fill.
                    val isActive = isFocused.value && char.isEmpty() && index == activeIndex
                    // Inactive cells get a border in the background colour, so the border stays
                    // invisible but cell size does not change when highlighting moves.
                    Box(
                        modifier = Modifier
                            .width(cellWidth)
                            .height(cellHeight)
                            .clip(RoundedCornerShape(UniClawDesignSpec.Radius.otp))
                            .background(UniClawDesignSpec.Colors.bgSurface)
                            .border(
                                width = 1.dp,
                                color = if (isActive) {
                                    UniClawDesignSpec.Colors.brandGreen
                                } else {
                                    UniClawDesignSpec.Colors.bgSurface
                                },
                                shape = RoundedCornerShape(UniClawDesignSpec.Radius.otp)
                            ),
                        contentAlignment = Alignment.Center
                    ) {
                        Text(
                            text = char,
                            color = UniClawDesignSpec.Colors.textPrimary,
                            style = UniClawDesignSpec.Type.otp
                        )
                    }
                }
            }
            // Invisible field laid over the cells that receives the keyboard input
            BasicTextField(
                value = value,
                onValueChange = DigitsOnlyCodeChangeHandler(onCodeChange),
                modifier = Modifier
                    .fillMaxWidth()
                    .height(cellHeight)
                    .focusRequester(focusRequester)
                    .onFocusChanged(CodeFocusChangedListener(isFocused)),
                textStyle = TextStyle(color = Color.Transparent),
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                singleLine = true,
                cursorBrush = SolidColor(Color.Transparent)
            )
        }
        // Separates the code row from the resend prompt.
        Spacer(modifier = Modifier.height(32.dp))
        // Static prompt shown above the resend link.
        Text(
            text = stringResource(R.string.pages_account_cancel_verify_resend_prompt),
            color = UniClawDesignSpec.Colors.textPrimary,
            style = UniClawDesignSpec.Type.listPreview
        )
        // The resend link is greyed and not clickable during cooldown. Its click has no ripple
        // because indication is null.
        Text(
            text = resendText,
            color = if (resendDisabled) {
                UniClawDesignSpec.Colors.textPlaceholder
            } else {
                UniClawDesignSpec.Colors.textLink
            },
            style = UniClawDesignSpec.Type.listPreview,
            modifier = Modifier
                .padding(top = 8.dp)
                .clickable(
                    interactionSource = remember { MutableInteractionSource() },
                    indication = null,
                    enabled = !resendDisabled,
                    onClick = onResend
                )
        )
    }
}
