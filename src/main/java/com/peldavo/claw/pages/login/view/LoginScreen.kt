/*
 * Renders the login page: a scrolling column with branding images, a phone input (or an email
 * input when the email flag is on), an agreement checkbox with service and privacy links, and a
 * send-code button that shows a countdown during cooldown. Screen-local state holds the chosen
 * method, the agreement tick, and two flags for the agreement confirm dialog: whether it is shown,
 * and whether confirming it should also send the code. requestAgreementConfirm sets both flags,
 * dismissAgreementConfirm clears both, and confirmAgreement reads the send flag before clearing
 * it, records acceptance in AuthState and may then ask the view model to send the code. When the
 * view model exposes a verify target, an effect URL-encodes its fields into a route, navigates and
 * then calls consumeVerifyTarget. A scroll controller built on the page's scroll state is bound
 * once and then receives layout positions and focus changes from the container, the input fields
 * and the button.
 */
package com.peldavo.claw.pages.login.view

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsFocusedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.LinkAnnotation
import androidx.compose.ui.text.PlatformTextStyle
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextLinkStyles
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.withLink
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel

import com.peldavo.claw.R
import com.peldavo.claw.common.base.PageWrapper
import com.peldavo.claw.common.router.RouterManager
import com.peldavo.claw.common.ui.ImeAwareScrollBinding
import com.peldavo.claw.common.ui.rememberImeAwareScrollController
import com.peldavo.claw.common.ui.UniClawActionButton
import com.peldavo.claw.common.ui.UniClawNoticeDialog
import com.peldavo.claw.common.ui.UniClawSelectionCheck
import com.peldavo.claw.common.ui.theme.UniClawDesignSpec
import com.peldavo.claw.common.ui.theme.UniClawPageStyle
import com.peldavo.claw.common.ui.theme.getDpText
import com.peldavo.claw.common.ui.theme.pageHorizontalPadding
import com.peldavo.claw.features.auth.AuthState
import com.peldavo.claw.pages.login.viewmodel.LoginViewModel

import java.net.URLEncoder

/**
 * Compile-time switches. With SHOW_EMAIL_LOGIN false, the tab row is never composed and
 * loginMethod is pinned to PHONE whatever selectedMethod holds. With SHOW_INVITE_FIELD false, the
 * invite input is never shown, so model.inviteCode keeps the value the view model gives it.
 */
private const val SHOW_EMAIL_LOGIN = false
private const val SHOW_INVITE_FIELD = false
/**
 * Tags on the two clickable link annotations in the confirm dialog message. They only label the
 * links; clicks are routed through the lambdas created next to them.
 */
private const val AGREEMENT_CONFIRM_SERVICE_LINK = "service"
private const val AGREEMENT_CONFIRM_PRIVACY_LINK = "privacy"

@Composable
fun LoginScreen(model: LoginViewModel = viewModel()) {
    // Survives recomposition but is read only when SHOW_EMAIL_LOGIN is true; everything below uses
    // loginMethod, the effective method.
    var selectedMethod by remember { mutableStateOf(LoginMethod.PHONE) }
    val loginMethod = if (SHOW_EMAIL_LOGIN) selectedMethod else LoginMethod.PHONE
    // The tick starts from the acceptance already recorded in AuthState, so a user who accepted
    // earlier sees it checked. Because of remember, AuthState is read only on first composition or
    // on a method switch.
    val agreed = remember { mutableStateOf(AuthState.hasExplicitlyAcceptedPrivacyAgreement()) }
    // The dialog's visibility and its send intent always change together; the helpers below set or
    // clear them as a pair.
    val showAgreementConfirmDialog = remember { mutableStateOf(false) }
    val sendCodeAfterAgreementConfirm = remember { mutableStateOf(false) }
    val scrollState = rememberScrollState()
    // Bound once by ImeAwareScrollBinding below, then fed container, field and button positions
    // plus field focus changes by the handlers passed in the layout.
    val imeAwareScrollController = rememberImeAwareScrollController(scrollState)

    // Local helper used only by the tab clicks. Reselecting the current tab returns early, so the
    // inputs are not reset.
    fun switchLoginMethod(method: LoginMethod) {
        if (selectedMethod == method) return
        selectedMethod = method
        // Resets the tick to what AuthState has recorded, which drops any local tick that was
        // never recorded there. It then closes any pending confirm dialog without sending and asks
        // the view model to clear its inputs.
        agreed.value = AuthState.hasExplicitlyAcceptedPrivacyAgreement()
        dismissAgreementConfirm(showAgreementConfirmDialog, sendCodeAfterAgreementConfirm)
        model.resetInputsOnMethodSwitch()
    }

    // Navigation is driven by state: while verifyTarget is non-null, an effect keyed on that
    // target runs once for each distinct value.
    model.verifyTarget?.let { navigation ->
        LaunchedEffect(navigation) {
            // The identifier, invite code and group id are form-encoded because they go into a
            // path segment and a query string. For example, an identifier "a b+c" becomes
            // "a+b%2Bc".
            val account = URLEncoder.encode(navigation.identifier, "UTF-8")
            val inviteCode = URLEncoder.encode(navigation.inviteCode, "UTF-8")
            val groupId = URLEncoder.encode(navigation.groupId, "UTF-8")
            // Route shape is
            // pages/login/verify/{method}/{account}?inviteCode=…&groupId=…&cooldown=…; method and
            // cooldownSeconds are inserted as they are, without encoding.
            RouterManager.navigate(
                "pages/login/verify/${navigation.method}/$account?inviteCode=$inviteCode" +
                    "&groupId=$groupId&cooldown=${navigation.cooldownSeconds}",
            )
            // Runs only after navigate has been requested, so the view model is told the target
            // was handled after the route change is issued.
            model.consumeVerifyTarget()
        }
    }

    // Installs the controller's binding in composition ahead of the content that reports positions
    // to it.
    ImeAwareScrollBinding(imeAwareScrollController)

    // PageWrapper receives the view model; everything inside this lambda is its content.
    PageWrapper(viewModel = model) {
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(UniClawPageStyle.pageBackground),
        ) {
            // Drawn first in the Box, so it sits beneath the scrolling column.
            LoginBackground(modifier = Modifier.fillMaxSize())

            // Modifier order matters here. Status-bar padding and the position handler apply to
            // the outer frame before verticalScroll. imePadding and the horizontal padding come
            // after verticalScroll, so they apply to the scrolled content.
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .statusBarsPadding()
                    .onGloballyPositioned(ContainerPositionedHandler(imeAwareScrollController))
                    .verticalScroll(scrollState)
                    .imePadding()
                    .padding(horizontal = pageHorizontalPadding),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                // Fixed top gap above the logo, inside the scrolled area.
                Spacer(
                    modifier = Modifier
                        .height(105.dp),
                )
                Image(
                    painter = painterResource(R.drawable.pages_login_app_icon_ios),
                    contentDescription = stringResource(R.string.pages_login_logo),
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(120.dp)
                        .padding(horizontal = 7.dp),
                    contentScale = ContentScale.Fit,
                )

                Image(
                    painter = painterResource(R.drawable.pages_login_welcome_ios),
                    contentDescription = null,
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(start = 7.dp, top = 34.dp, end = 7.dp)
                        .height(74.dp),
                    contentScale = ContentScale.Fit,
                )

                // The tab row is composed only when email login is enabled; each tab takes half
                // the width through weight(1f), with 40 dp between them.
                if (SHOW_EMAIL_LOGIN) {
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(start = 24.dp, top = 36.dp, end = 24.dp, bottom = 0.dp),
                        horizontalArrangement = Arrangement.spacedBy(40.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        LoginTab(
                            modifier = Modifier.weight(1f),
                            title = stringResource(R.string.pages_login_tab_phone),
                            selected = loginMethod == LoginMethod.PHONE,
                            onClick = {
                                switchLoginMethod(LoginMethod.PHONE)
                            },
                        )
                        LoginTab(
                            modifier = Modifier.weight(1f),
                            title = stringResource(R.string.pages_login_email_label),
                            selected = loginMethod == LoginMethod.EMAIL,
                            onClick = {
                                switchLoginMethod(LoginMethod.EMAIL)
                            },
                        )
                    }
                }

                // Exactly one of the two inputs is composed. Each one writes through its own
                // handler and reports focus and global position to the scroll controller.
                if (loginMethod == LoginMethod.PHONE) {
                    PhoneInput(
                        value = model.phone,
                        onValueChange = PhoneInputHandler(model),
                        onFocusChanged = PhoneFocusChangedHandler(imeAwareScrollController),
                        modifier = Modifier
                            .padding(start = 7.dp, top = 48.dp, end = 7.dp)
                            .onGloballyPositioned(PhonePositionedHandler(imeAwareScrollController)),
                    )
                } else {
                    EmailInput(
                        value = model.email,
                        onValueChange = EmailInputHandler(model),
                        onTextFieldFocusChanged = EmailFocusChangedHandler(imeAwareScrollController),
                        modifier = Modifier
                            .padding(start = 7.dp, top = 48.dp, end = 7.dp)
                            .onGloballyPositioned(EmailPositionedHandler(imeAwareScrollController)),
                    )
                }

                // The invite input writes straight into model.inviteCode on every keystroke.
                if (SHOW_INVITE_FIELD) {
                    InviteCodeInput(
                        value = model.inviteCode,
                        onValueChange = { model.inviteCode = it },
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(horizontal = 24.dp, vertical = 16.dp),
                    )
                }

                // Checkbox taps go through AgreementConfirmAgreedChange, which receives both
                // dialog flags and the tick state. The service and privacy texts use
                // AgreementServiceNavigation and AgreementPrivacyNavigation as their click
                // handlers.
                LoginAgreementRow(
                    checked = agreed.value,
                    prefixText = stringResource(R.string.pages_login_terms_prefix),
                    serviceText = stringResource(R.string.pages_login_terms_service),
                    conjunctionText = stringResource(R.string.pages_login_terms_conjunction),
                    privacyText = stringResource(R.string.pages_login_terms_privacy),
                    onCheckedChange = AgreementConfirmAgreedChange(
                        sendCodeAfterAgreementConfirm,
                        showAgreementConfirmDialog,
                        agreed,
                    ),
                    onServiceClick = AgreementServiceNavigation,
                    onPrivacyClick = AgreementPrivacyNavigation,
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(start = 7.dp, top = 16.dp, end = 7.dp),
                )

                // Shows the remaining cooldown, for example "42s" when sendCodeCooldownSeconds is
                // 42, and the localized send-code text once it is 0 or below.
                LoginSendCodeButton(
                    text = if (model.sendCodeCooldownSeconds > 0) {
                        "${model.sendCodeCooldownSeconds}s"
                    } else {
                        stringResource(R.string.pages_login_send_code_button)
                    },
                    enabled = model.canSendLoginCode(loginMethod.value),
                    onClick = SendCodeClickHandler(
                        model,
                        loginMethod,
                        agreed,
                        sendCodeAfterAgreementConfirm,
                        showAgreementConfirmDialog,
                    ),
                    modifier = Modifier
                        .padding(start = 7.dp, top = 24.dp, end = 7.dp)
                        .height(48.dp)
                        .onGloballyPositioned(SendCodeButtonPositionedHandler(imeAwareScrollController)),
                )

                // Bottom gap so the button is not flush with the end of the scroll content.
                Spacer(
                    modifier = Modifier
                        .height(28.dp),
                )
            }
        }

        // Composed outside the Box but inside PageWrapper, and only while the visibility flag is
        // true.
        if (showAgreementConfirmDialog.value) {
            val confirmMessage = stringResource(R.string.pages_login_agreement_confirm_message)
            // The same confirmMessage string is passed both as the dialog's plain message and into
            // AgreementConfirmMessageContent together with both flags. messageContent renders
            // through the latter.
            val messageContent = AgreementConfirmMessageContent(
                confirmMessage,
                stringResource(R.string.pages_login_terms_service),
                stringResource(R.string.pages_login_terms_privacy),
                showAgreementConfirmDialog,
                sendCodeAfterAgreementConfirm,
            )
            // Confirm runs ConfirmAgreementAction with the effective method. The cancel button and
            // an outside dismiss request each get their own action built from the two flags.
            UniClawNoticeDialog(
                title = stringResource(R.string.pages_login_agreement_confirm_title),
                message = confirmMessage,
                confirmText = stringResource(R.string.pages_login_agreement_confirm_action),
                onConfirm = ConfirmAgreementAction(
                    model,
                    loginMethod,
                    sendCodeAfterAgreementConfirm,
                    showAgreementConfirmDialog,
                    agreed,
                ),
                dismissText = stringResource(R.string.pages_login_agreement_confirm_cancel),
                onDismissClick = DismissAgreementConfirmButtonAction(showAgreementConfirmDialog, sendCodeAfterAgreementConfirm),
                onDismissRequest = DismissAgreementConfirmAction(showAgreementConfirmDialog, sendCodeAfterAgreementConfirm),
                messageContent = { modifier -> messageContent(modifier) },
            )
        }
    }
}

/**
 * Opens the confirm dialog; sendCodeAfter records whether confirming it also sends the code.
 */
internal fun requestAgreementConfirm(
    sendCodeAfterAgreementConfirm: MutableState<Boolean>,
    showAgreementConfirmDialog: MutableState<Boolean>,
    sendCodeAfter: Boolean,
) {
    // Overwrites any earlier send intent, so a later request that does not send replaces one that
    // did.
    sendCodeAfterAgreementConfirm.value = sendCodeAfter
    showAgreementConfirmDialog.value = true
}

/**
 * Clearing both flags keeps them paired: a dismissed dialog leaves no send intent behind for the
 * next time it opens.
 */
internal fun dismissAgreementConfirm(
    showAgreementConfirmDialog: MutableState<Boolean>,
    sendCodeAfterAgreementConfirm: MutableState<Boolean>,
) {
    showAgreementConfirmDialog.value = false
    sendCodeAfterAgreementConfirm.value = false
}

/**
 * Handles the dialog's confirm. It closes the dialog, ticks the checkbox and records acceptance in
 * AuthState. Only if a send was pending does it call sendLoginCode for activeMethod.value, with
 * true as the second argument.
 */
internal fun confirmAgreement(
    viewModel: LoginViewModel,
    activeMethod: LoginMethod,
    sendCodeAfterAgreementConfirm: MutableState<Boolean>,
    showAgreementConfirmDialog: MutableState<Boolean>,
    agreed: MutableState<Boolean>,
) {
    // Captured before the flag is reset just below; reading it afterwards would always give false,
    // and no code would be sent.
    val shouldSendCode = sendCodeAfterAgreementConfirm.value
    showAgreementConfirmDialog.value = false
    sendCodeAfterAgreementConfirm.value = false
    agreed.value = true
    // Records acceptance in AuthState as well as in local state, so the screen's tick and
    // AuthState agree after confirming.
    AuthState.acceptPrivacyAgreement()
    if (shouldSendCode) {
        viewModel.sendLoginCode(activeMethod.value, true)
    }
}

/**
 * Renders the dialog body with the service and privacy names turned into links. The annotated
 * string is rebuilt only when one of the three texts or either click lambda changes, so a caller
 * passing new lambda instances on each composition causes a rebuild every time.
 */
@Composable
fun AgreementConfirmMessage(
    message: String,
    serviceText: String,
    privacyText: String,
    onServiceClick: () -> Unit,
    onPrivacyClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val annotatedMessage = remember(message, serviceText, privacyText, onServiceClick, onPrivacyClick) {
        buildAgreementConfirmAnnotatedMessage(
            message = message,
            serviceText = serviceText,
            privacyText = privacyText,
            onServiceClick = onServiceClick,
            onPrivacyClick = onPrivacyClick,
        )
    }
    // Centered secondary text at 14 size and 22 line height, with font padding turned off so the
    // line height is exact.
    Text(
        text = annotatedMessage,
        modifier = modifier,
        style = TextStyle(
            color = UniClawDesignSpec.Colors.textSecondary,
            fontSize = getDpText(14),
            lineHeight = getDpText(22),
            fontWeight = FontWeight.W400,
            textAlign = TextAlign.Center,
            platformStyle = PlatformTextStyle(includeFontPadding = false),
        ),
    )
}

// Turns the service and privacy names found in the message into clickable links, in order of appearance.
private fun buildAgreementConfirmAnnotatedMessage(
    message: String,
    serviceText: String,
    privacyText: String,
    onServiceClick: () -> Unit,
    onPrivacyClick: () -> Unit,
): AnnotatedString {
    // One shared style for both links: link colour at medium weight.
    val linkStyles = TextLinkStyles(
        style = SpanStyle(
            color = UniClawDesignSpec.Colors.textLink,
            fontWeight = FontWeight.W500,
        ),
    )
    // Only the first occurrence of each name becomes a link; a name that is absent from the
    // message gives null, and no link is made for it.
    val serviceRange = message.indexOf(serviceText).takeIf { it >= 0 }
    val privacyRange = message.indexOf(privacyText).takeIf { it >= 0 }
    // listOfNotNull drops absent names, and sortedBy orders the ranges by start, so privacy can
    // come first. For example, in "See Privacy and Service" the privacy range 4..11 comes before
    // the service range 16..23.
    val linkRanges = listOfNotNull(
        serviceRange?.let {
            AgreementConfirmLinkRange(
                start = it,
                end = it + serviceText.length,
                link = LinkAnnotation.Clickable(
                    tag = AGREEMENT_CONFIRM_SERVICE_LINK,
                    styles = linkStyles,
                ) {
                    onServiceClick()
                },
            )
        },
        privacyRange?.let {
            AgreementConfirmLinkRange(
                start = it,
                end = it + privacyText.length,
                link = LinkAnnotation.Clickable(
                    tag = AGREEMENT_CONFIRM_PRIVACY_LINK,
                    styles = linkStyles,
                ) {
                    onPrivacyClick()
                },
            )
        },
    ).sortedBy { it.start }

    return buildAnnotatedString {
        // The cursor marks how much of the message has been appended so far; text between links is
        // added as plain text. In the example this appends "See " plain, "Privacy" linked, " and "
        // plain and "Service" linked, leaving the cursor at 23, the full length.
        var cursor = 0
        linkRanges.forEach { range ->
            if (cursor < range.start) {
                append(message.substring(cursor, range.start))
            }
            withLink(range.link) {
                append(message.substring(range.start, range.end))
            }
            cursor = range.end
        }
        // Appends any plain text after the last link, or the whole message when neither name was
        // found.
        if (cursor < message.length) {
            append(message.substring(cursor))
        }
    }
}

/**
 * Pill field with the at-sign leading slot from ComposableSingletons.LoginScreenKt.atSignLambda
 * and an email keyboard. Focus changes go to EmailInputFocusChange when the caller passes no
 * handler.
 */
@Composable
private fun EmailInput(
    value: String,
    onValueChange: (String) -> Unit,
    onTextFieldFocusChanged: (Boolean) -> Unit = EmailInputFocusChange,
    modifier: Modifier = Modifier,
) {
    LoginPillInputField(
        value = value,
        onValueChange = onValueChange,
        placeholder = stringResource(R.string.pages_login_email_hint),
        modifier = modifier,
        leading = ComposableSingletons.LoginScreenKt.atSignLambda,
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email),
        onTextFieldFocusChanged = onTextFieldFocusChanged,
    )
}

/**
 * Tab title with a bar under it. The bar always occupies 16×3 dp and is coloured only when
 * selected, so switching tabs does not shift the layout. indication is null, so a tap shows no
 * ripple.
 */
@Composable
private fun LoginTab(
    modifier: Modifier = Modifier,
    title: String,
    selected: Boolean,
    onClick: () -> Unit,
) {
    val interactionSource = remember { MutableInteractionSource() }
    Column(
        modifier = modifier
            .clickable(interactionSource = interactionSource, indication = null, onClick = onClick),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(
            text = title,
            color = if (selected) {
                UniClawDesignSpec.Colors.textListTitle
            } else {
                UniClawDesignSpec.Colors.textPreview
            },
            style = UniClawDesignSpec.Type.input,
        )
        Box(
            modifier = Modifier
                .padding(top = 8.dp)
                .width(16.dp)
                .height(3.dp)
                .clip(RoundedCornerShape(32.dp))
                .background(
                    if (selected) {
                        UniClawDesignSpec.Colors.textListTitle
                    } else {
                        Color.Transparent
                    },
                ),
        )
    }
}

/**
 * Number keyboard and no leading slot; focus defaults to PhoneInputFocusChangeHandler when the
 * caller passes none.
 */
@Composable
private fun PhoneInput(
    value: String,
    onValueChange: (String) -> Unit,
    onFocusChanged: (Boolean) -> Unit = PhoneInputFocusChangeHandler,
    modifier: Modifier = Modifier,
) {
    LoginPillInputField(
        value = value,
        onValueChange = onValueChange,
        placeholder = stringResource(R.string.pages_login_phone_hint),
        modifier = modifier,
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
        onTextFieldFocusChanged = onFocusChanged,
    )
}

/**
 * Default keyboard, with its leading slot from inviteLabelLambda and focus defaulting to
 * InviteCodeInputFocusChange.
 */
@Composable
private fun InviteCodeInput(
    value: String,
    onValueChange: (String) -> Unit,
    onFocusChanged: (Boolean) -> Unit = InviteCodeInputFocusChange,
    modifier: Modifier = Modifier,
) {
    LoginPillInputField(
        value = value,
        onValueChange = onValueChange,
        placeholder = stringResource(R.string.pages_login_invite_hint),
        modifier = modifier,
        leading = ComposableSingletons.LoginScreenKt.inviteLabelLambda,
        onTextFieldFocusChanged = onFocusChanged,
    )
}

/**
 * Shared pill input. Focus comes from its own interaction source handed to BasicTextField. A
 * LaunchedEffect keyed on isFocused forwards each change to onTextFieldFocusChanged, including the
 * initial false on first composition.
 */
@Composable
private fun LoginPillInputField(
    value: String,
    onValueChange: (String) -> Unit,
    placeholder: String,
    modifier: Modifier = Modifier,
    leading: (@Composable RowScope.() -> Unit)? = null,
    keyboardOptions: KeyboardOptions = KeyboardOptions.Default,
    keyboardActions: KeyboardActions = KeyboardActions.Default,
    onTextFieldFocusChanged: ((Boolean) -> Unit)? = null,
) {
    val shape = RoundedCornerShape(UniClawDesignSpec.Radius.input)
    val interactionSource = remember { MutableInteractionSource() }
    val isFocused by interactionSource.collectIsFocusedAsState()
    LaunchedEffect(isFocused) {
        onTextFieldFocusChanged?.invoke(isFocused)
    }
    Row(
        modifier = modifier
            .fillMaxWidth()
            .height(UniClawDesignSpec.Size.inputHeight)
            .clip(shape)
            .background(UniClawDesignSpec.Colors.bgSurface)
            .border(1.dp, UniClawDesignSpec.Colors.borderDefault, shape)
            .padding(horizontal = 18.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Leading content is invoked in the Row scope before the field, which then takes the
        // remaining width through weight(1f).
        leading?.invoke(this)
        BasicTextField(
            value = value,
            onValueChange = onValueChange,
            modifier = Modifier.weight(1f),
            textStyle = UniClawDesignSpec.Type.input,
            keyboardOptions = keyboardOptions,
            keyboardActions = keyboardActions,
            singleLine = true,
            interactionSource = interactionSource,
            decorationBox = { inner ->
                if (value.isBlank()) {
                    // The placeholder shows while the value is blank, which includes
                    // whitespace-only input such as "  ". It is emitted before inner(), so the
                    // text field itself is still composed alongside it.
                    Text(
                        text = placeholder,
                        color = UniClawDesignSpec.Colors.textPlaceholder,
                        style = UniClawDesignSpec.Type.inputPlaceholder,
                    )
                }
                inner()
            },
        )
    }
}

/**
 * Tapping the check calls onCheckedChange with the negation of checked; the row never holds the
 * tick itself. The four texts sit left to right, each limited to one line.
 */
@Composable
private fun LoginAgreementRow(
    checked: Boolean,
    prefixText: String,
    serviceText: String,
    conjunctionText: String,
    privacyText: String,
    onCheckedChange: (Boolean) -> Unit,
    onServiceClick: () -> Unit,
    onPrivacyClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // 12 size and 18 line height variant of listPreview, shared by the plain and link pieces so
    // they line up.
    val agreementTextStyle = UniClawDesignSpec.Type.listPreview.copy(
        fontSize = getDpText(12),
        lineHeight = getDpText(18),
    )
    Row(
        modifier = modifier,
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        UniClawSelectionCheck(
            selected = checked,
            onClick = { onCheckedChange(!checked) },
        )
        Row(
            modifier = Modifier
                .padding(start = 6.dp)
                .weight(1f),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start,
        ) {
            Text(
                text = prefixText,
                color = UniClawDesignSpec.Colors.textPrimary,
                style = agreementTextStyle,
                maxLines = 1,
            )
            AgreementLinkText(
                text = serviceText,
                onClick = onServiceClick,
                textStyle = agreementTextStyle,
            )
            Text(
                text = conjunctionText,
                color = UniClawDesignSpec.Colors.textPrimary,
                style = agreementTextStyle,
                maxLines = 1,
            )
            AgreementLinkText(
                text = privacyText,
                onClick = onPrivacyClick,
                textStyle = agreementTextStyle,
            )
        }
    }
}

/**
 * Single-line text in link colour; indication is null, so a tap gives no ripple.
 */
@Composable
private fun AgreementLinkText(
    text: String,
    onClick: () -> Unit,
    textStyle: TextStyle,
    modifier: Modifier = Modifier,
) {
    val interactionSource = remember { MutableInteractionSource() }
    Text(
        text = text,
        modifier = modifier.clickable(
            interactionSource = interactionSource,
            indication = null,
            onClick = onClick,
        ),
        color = UniClawDesignSpec.Colors.textLink,
        style = textStyle,
        maxLines = 1,
    )
}

/**
 * Thin wrapper that passes text, click, modifier and enabled straight to UniClawActionButton.
 */
@Composable
private fun LoginSendCodeButton(
    text: String,
    enabled: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    UniClawActionButton(
        text = text,
        onClick = onClick,
        modifier = modifier,
        enabled = enabled,
    )
}

/**
 * FillBounds stretches the image over the whole area, ignoring its aspect ratio.
 */
@Composable
private fun LoginBackground(modifier: Modifier = Modifier) {
    Image(
        painter = painterResource(R.drawable.pages_login_background_ios),
        contentDescription = null,
        modifier = modifier,
        contentScale = ContentScale.FillBounds,
    )
}
