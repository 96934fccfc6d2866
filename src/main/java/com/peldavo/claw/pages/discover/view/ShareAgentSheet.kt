/*
 * Renders a two-step flow for sharing an agent: pick one agent from a list, then fill in a
 * description and up to three quick commands before publishing. All data arrives through
 * ShareAgentDialogState and every user action goes back out through callbacks, so these
 * composables keep no flow state of their own beyond per-input focus. ShareAgentSheet switches
 * between the selection and details steps on state.step, while ShareAgentDetailsPage shows only
 * the details step. Both steps draw a fixed 65dp ShareAgentBottomBar over their content. The
 * details step also feeds field focus and layout positions into an IME-aware scroll controller.
 */
package com.peldavo.claw.pages.discover.view

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.Image
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.onGloballyPositioned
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

import com.peldavo.claw.R
import com.peldavo.claw.common.ui.AvatarRole
import com.peldavo.claw.common.ui.AvatarView
import com.peldavo.claw.common.ui.GroupStyleTopBarPageLayout
import com.peldavo.claw.common.ui.ImeAwareScrollBinding
import com.peldavo.claw.common.ui.rememberImeAwareScrollController
import com.peldavo.claw.common.ui.UniClawActionButton
import com.peldavo.claw.common.ui.UniClawActionButtonSurface
import com.peldavo.claw.common.ui.UniClawSelectionCheck
import com.peldavo.claw.common.ui.theme.dpText
import com.peldavo.claw.common.ui.theme.uniclawClickable
import com.peldavo.claw.common.ui.theme.UniClawDesignSpec
import com.peldavo.claw.common.ui.theme.UniClawPageStyle
import com.peldavo.claw.common.ui.theme.pageHorizontalPadding
import com.peldavo.claw.pages.adoptclaw.model.ClawProfile
import com.peldavo.claw.pages.discover.viewmodel.ShareAgentDialogState
import com.peldavo.claw.pages.discover.viewmodel.ShareAgentStep

/**
 * Cards and quick-command inputs both use a 16dp radius; because these are separate values,
 * changing one leaves the other alone.
 */
private val ShareAgentCardShape = RoundedCornerShape(16.dp)
private val ShareAgentInputShape = RoundedCornerShape(16.dp)

/**
 * On the 48dp-high bottom-bar buttons a 32dp radius is more than half the height, so the ends come
 * out fully rounded.
 */
private val ShareAgentButtonShape = RoundedCornerShape(32.dp)

/**
 * Hosts both steps inside one top-bar page. The title string is the same for both steps; only the
 * back behaviour and the body change with state.step.
 */
@Composable
fun ShareAgentSheet(
    state: ShareAgentDialogState,
    onClose: () -> Unit,
    onCreateAgent: () -> Unit,
    onSelectAgent: (String) -> Unit,
    onNext: () -> Unit,
    onBack: () -> Unit,
    onDescriptionChange: (String) -> Unit,
    onQuickCommandChange: (Int, String) -> Unit,
    onSubmit: () -> Unit
) {
    // System back and the top-bar arrow follow the same rule: on DETAILS both call onBack, and on
    // any other step both call onClose, so the two exits never disagree.
    BackHandler(onBack = if (state.step == ShareAgentStep.DETAILS) onBack else onClose)
    GroupStyleTopBarPageLayout(
        title = stringResource(R.string.pages_discover_share_title_select),
        onBackClick = if (state.step == ShareAgentStep.DETAILS) onBack else onClose,
        dividerColor = UniClawPageStyle.topBarDivider
    ) {
        // Only SELECT shows the list; every other step value falls through to the details form.
        if (state.step == ShareAgentStep.SELECT) {
            ShareAgentSelectionStep(state, onClose, onCreateAgent, onSelectAgent, onNext, Modifier.fillMaxSize())
        } else {
            ShareAgentDetailsStep(state, onBack, onDescriptionChange, onQuickCommandChange, onSubmit, Modifier.fillMaxSize())
        }
    }
}

/**
 * Shows the details form without the step switch. Both system back and the top-bar arrow always
 * call onBack, because this page has no selection step to close instead.
 */
@Composable
fun ShareAgentDetailsPage(
    state: ShareAgentDialogState,
    onBack: () -> Unit,
    onDescriptionChange: (String) -> Unit,
    onQuickCommandChange: (Int, String) -> Unit,
    onSubmit: () -> Unit
) {
    BackHandler(onBack = onBack)
    GroupStyleTopBarPageLayout(
        title = stringResource(R.string.pages_discover_share_title_select),
        onBackClick = onBack,
        dividerColor = UniClawPageStyle.topBarDivider
    ) {
        ShareAgentDetailsStep(state, onBack, onDescriptionChange, onQuickCommandChange, onSubmit, Modifier.fillMaxSize())
    }
}

/**
 * Chooses one of three bodies: a centred loading label while agents load, an empty state offering
 * to create an agent, or a bounded list with a cancel/next bar. Loading is checked first, so an
 * empty list during loading still shows the loading text rather than the empty state. The bottom
 * bar exists only in the list case.
 */
@Composable
private fun ShareAgentSelectionStep(
    state: ShareAgentDialogState,
    onClose: () -> Unit,
    onCreateAgent: () -> Unit,
    onSelectAgent: (String) -> Unit,
    onNext: () -> Unit,
    modifier: Modifier = Modifier
) {
    val agents = state.agents
    Box(modifier = modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
        if (state.isLoadingAgents) {
            ShareAgentLoadingText(Modifier.align(Alignment.Center))
        } else if (agents.isEmpty()) {
            ShareAgentEmptyState(onCreateAgent, Modifier.align(Alignment.TopCenter))
        } else {
            // Card height grows with the list up to eight rows of 56dp, matching
            // ShareAgentSelectRow's fixed height. For example, 3 agents give 168dp, while 12
            // agents cap at 448dp and the extra rows scroll inside the card.
            val listHeight = minOf(agents.size, 8) * 56
            // The 65dp bottom padding equals the bottom bar height, so the card never sits under
            // the overlaid buttons.
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(bottom = 65.dp),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                Surface(
                    modifier = Modifier
                        .padding(start = pageHorizontalPadding, top = 16.dp, end = pageHorizontalPadding)
                        .fillMaxWidth()
                        .height(listHeight.dp)
                        .border(UniClawPageStyle.hairlineThickness, UniClawPageStyle.cardStroke, ShareAgentCardShape),
                    shape = ShareAgentCardShape,
                    color = UniClawPageStyle.cardBackground
                ) {
                    // The list fills the fixed-height card, so rows past the eighth are reached by
                    // scrolling this list, not the page.
                    LazyColumn(modifier = Modifier.fillMaxSize(), verticalArrangement = Arrangement.Top) {
                        // A row counts as selected when its id equals selectedAgentId; if two
                        // agents share an id, both show the check.
                        items(agents) { agent ->
                            ShareAgentSelectRow(
                                profile = agent,
                                selected = agent.id == state.selectedAgentId,
                                onClick = { onSelectAgent(agent.id) }
                            )
                        }
                    }
                }
            }
            // Next stays disabled until selectedAgentId is non-blank, so a whitespace-only id also
            // counts as no selection.
            ShareAgentBottomBar(
                leftText = stringResource(R.string.common_action_cancel),
                rightText = stringResource(R.string.pages_discover_share_next),
                rightEnabled = state.selectedAgentId.isNotBlank(),
                onLeft = onClose,
                onRight = onNext,
                modifier = Modifier.align(Alignment.BottomCenter)
            )
        }
    }
}

/**
 * One 56dp list row with avatar, name and check mark, where the whole row is the click target. The
 * fixed height is what the selection step's listHeight calculation relies on.
 */
@Composable
internal fun ShareAgentSelectRow(profile: ClawProfile, selected: Boolean, onClick: () -> Unit) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(56.dp)
            .uniclawClickable(onClick = onClick)
            .padding(horizontal = 16.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The weighted inner row takes all the width the check mark leaves, so long names
        // ellipsize instead of pushing the check off screen.
        Row(
            modifier = Modifier.weight(1f).padding(end = 12.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            AvatarView(profile.name, true, 32.dp, avatarUrl = profile.avatarUrl, avatarRole = AvatarRole.LOBSTER)
            // A blank name shows a fallback label, while AvatarView still receives the raw name.
            Text(
                text = profile.name.ifBlank { stringResource(R.string.pages_team_detail_agent_name_fallback) },
                modifier = Modifier.padding(start = 12.dp),
                color = UniClawDesignSpec.Colors.textPrimary,
                style = TextStyle(
                    fontSize = 16.dpText,
                    fontWeight = FontWeight.W400,
                    lineHeight = 24.dpText,
                    platformStyle = PlatformTextStyle(includeFontPadding = false)
                ),
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
        }
        UniClawSelectionCheck(selected = selected)
    }
}

/**
 * Shown only once loading has finished with no agents; its single action is onCreateAgent.
 */
@Composable
private fun ShareAgentEmptyState(onCreateAgent: () -> Unit, modifier: Modifier = Modifier) {
    Column(
        modifier = modifier.fillMaxWidth().padding(top = 83.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // The illustration is decorative, so it has no content description.
        Image(painter = painterResource(R.drawable.lanhu_share_agent_empty_nothing), contentDescription = null, modifier = Modifier.size(width = 140.dp, height = 100.dp))
        Text(
            text = stringResource(R.string.pages_discover_share_empty_lanhu_message),
            modifier = Modifier.padding(top = 8.dp),
            color = UniClawDesignSpec.Colors.textSecondary,
            style = TextStyle(
                fontSize = 13.dpText,
                fontWeight = FontWeight.W400,
                lineHeight = 20.dpText,
                platformStyle = PlatformTextStyle(includeFontPadding = false)
            ),
            textAlign = TextAlign.Center
        )
        UniClawActionButton(
            text = stringResource(R.string.pages_discover_share_create_agent),
            onClick = onCreateAgent,
            modifier = Modifier.padding(top = 32.dp).width(203.dp),
            iconRes = R.drawable.lanhu_share_agent_create_sparkle_20,
            iconSize = 20.dp
        )
    }
}

/**
 * Builds the scrollable details form and keeps the publish button's enabled state in step with the
 * inputs. The selected agent is looked up by id in state.agents; if none matches, the identity
 * header is left out. The form scrolls beneath a bottom bar that is drawn on top of it inside the
 * same Box.
 */
@Composable
private fun ShareAgentDetailsStep(
    state: ShareAgentDialogState,
    onBack: () -> Unit,
    onDescriptionChange: (String) -> Unit,
    onQuickCommandChange: (Int, String) -> Unit,
    onSubmit: () -> Unit,
    modifier: Modifier = Modifier
) {
    val agent = state.agents.firstOrNull { it.id == state.selectedAgentId }
    // Any non-blank submittingAgentId counts as a submission in progress. That switches the
    // publish label and disables both the quick-command inputs and the publish button.
    val isSubmitting = state.submittingAgentId.isNotBlank()
    val scrollState = rememberScrollState()
    // The controller is tied to this column's scroll state. The container, each quick-command
    // input and the trailing spacer all report their positions to it below.
    val scrollController = rememberImeAwareScrollController(scrollState)
    // Publishing needs both the description and the first quick command to be non-blank after
    // trimming; the second and third commands are optional. getOrElse covers an empty
    // quickCommands list: with description "hi" and no commands the result is false rather than an
    // index error.
    val canSubmit = !isSubmitting &&
        !state.isLoadingDetail &&
        state.description.trim().isNotBlank() &&
        state.quickCommands.getOrElse(0) { "" }.trim().isNotBlank()
    ImeAwareScrollBinding(scrollController)
    // The outer Box reports its own coordinates through onContainerPositioned each time it is laid
    // out.
    Box(
        modifier = modifier.fillMaxWidth().onGloballyPositioned(scrollController::onContainerPositioned),
        contentAlignment = Alignment.TopStart
    ) {
        // imePadding lifts the scrolled content above the keyboard, and the extra 65dp keeps its
        // end clear of the bottom bar.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(scrollState)
                .imePadding()
                .padding(bottom = 65.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            if (agent != null) {
                ShareAgentIdentity(agent, Modifier.padding(top = 16.dp))
            }
            ShareAgentDescriptionCard(
                value = state.description,
                onValueChange = onDescriptionChange,
                modifier = Modifier.padding(horizontal = pageHorizontalPadding).padding(top = 24.dp)
            )
            // Quick-command inputs are disabled while details load or a submission runs. A focus
            // change is reported twice, once under the input's own key and once under
            // BOTTOM_ANCHOR, the key the trailing spacer registers its position with.
            ShareAgentQuickCommandsCard(
                commands = state.quickCommands,
                enabled = !state.isLoadingDetail && !isSubmitting,
                onQuickCommandChange = onQuickCommandChange,
                onInputFocusChanged = { index, focused ->
                    scrollController.onFieldFocusChanged(shareAgentQuickCommandFocusKey(index), focused)
                    scrollController.onFieldFocusChanged(ShareAgentFocusedField.BOTTOM_ANCHOR, focused)
                },
                onInputPositioned = { index, coordinates ->
                    scrollController.onFieldPositioned(shareAgentQuickCommandFocusKey(index), coordinates)
                },
                modifier = Modifier.padding(horizontal = pageHorizontalPadding).padding(top = 17.dp)
            )
            // The loading label appears below the commands while details load, and the form stays
            // on screen meanwhile.
            if (state.isLoadingDetail) {
                ShareAgentLoadingText(Modifier.padding(top = 16.dp))
            }
            // A spacer as tall as the bottom bar, registered under BOTTOM_ANCHOR so the controller
            // has a position just past the last input.
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(65.dp)
                    .onGloballyPositioned { coordinates ->
                        scrollController.onFieldPositioned(ShareAgentFocusedField.BOTTOM_ANCHOR, coordinates)
                    }
            )
        }
        // Drawn over the scrolling column at the bottom of the Box. The right button shows the
        // submitting label while a submission runs, otherwise the publish label, and is enabled
        // only when canSubmit holds.
        ShareAgentBottomBar(
            leftText = stringResource(R.string.pages_discover_share_previous),
            rightText = if (isSubmitting) {
                stringResource(R.string.pages_discover_share_submitting)
            } else {
                stringResource(R.string.pages_discover_share_publish_action)
            },
            rightEnabled = canSubmit,
            onLeft = onBack,
            onRight = onSubmit,
            modifier = Modifier.align(Alignment.BottomCenter)
        )
    }
}

/**
 * A centred avatar-and-name header. The name is held to 180dp and one line, with the same
 * blank-name fallback as the list rows.
 */
@Composable
private fun ShareAgentIdentity(agent: ClawProfile, modifier: Modifier = Modifier) {
    Column(modifier = modifier.fillMaxWidth(), horizontalAlignment = Alignment.CenterHorizontally) {
        AvatarView(agent.name, true, 64.dp, avatarUrl = agent.avatarUrl, avatarRole = AvatarRole.LOBSTER)
        Text(
            text = agent.name.ifBlank { stringResource(R.string.pages_team_detail_agent_name_fallback) },
            modifier = Modifier.width(180.dp).padding(top = 8.dp),
            color = UniClawDesignSpec.Colors.textPrimary,
            style = TextStyle(
                fontSize = 16.dpText,
                fontWeight = FontWeight.W500,
                lineHeight = 24.dpText,
                platformStyle = PlatformTextStyle(includeFontPadding = false)
            ),
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            textAlign = TextAlign.Center
        )
    }
}

/**
 * A fixed-height card with a required label, a multi-line description field and a length counter.
 */
@Composable
private fun ShareAgentDescriptionCard(value: String, onValueChange: (String) -> Unit, modifier: Modifier = Modifier) {
    Surface(
        modifier = modifier.fillMaxWidth().height(122.dp)
            .border(UniClawPageStyle.hairlineThickness, UniClawPageStyle.cardStroke, ShareAgentCardShape),
        shape = ShareAgentCardShape,
        color = UniClawPageStyle.cardBackground
    ) {
        Column(
            modifier = Modifier.fillMaxSize().padding(start = 18.dp, top = 8.dp, end = 18.dp, bottom = 8.dp),
            horizontalAlignment = Alignment.Start
        ) {
            ShareAgentRequiredLabel(text = stringResource(R.string.pages_discover_share_description_label))
            // The field is 60dp tall with 12dp of top padding inside that height, leaving 48dp,
            // two 24dp lines; longer text scrolls within the field.
            BasicTextField(
                value = value,
                onValueChange = onValueChange,
                modifier = Modifier.fillMaxWidth().height(60.dp).padding(top = 12.dp),
                textStyle = TextStyle(
                    color = UniClawDesignSpec.Colors.textPrimary,
                    fontSize = 16.dpText,
                    fontWeight = FontWeight.W400,
                    lineHeight = 24.dpText,
                    platformStyle = PlatformTextStyle(includeFontPadding = false)
                ),
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Text, imeAction = ImeAction.Default),
                singleLine = false,
                decorationBox = { innerTextField ->
                    Box(contentAlignment = Alignment.TopStart) {
                        // The placeholder is drawn beneath the inner field and appears whenever
                        // the value is blank, including whitespace-only text.
                        if (value.isBlank()) {
                            Text(
                                text = stringResource(R.string.pages_discover_share_description_placeholder),
                                color = UniClawDesignSpec.Colors.textPlaceholder,
                                style = TextStyle(
                                    fontSize = 16.dpText,
                                    fontWeight = FontWeight.W400,
                                    lineHeight = 24.dpText,
                                    platformStyle = PlatformTextStyle(includeFontPadding = false)
                                ),
                                maxLines = 1,
                                overflow = TextOverflow.Ellipsis
                            )
                        }
                        innerTextField()
                    }
                }
            )
            // The counter shows the raw length, spaces included, against
            // ShareDescriptionMaxLength: "hello " shows 6/40.
            Text(
                text = "${value.length}/$ShareDescriptionMaxLength",
                modifier = Modifier.fillMaxWidth(),
                color = UniClawDesignSpec.Colors.textPlaceholder,
                style = TextStyle(
                    fontSize = 12.dpText,
                    fontWeight = FontWeight.W400,
                    lineHeight = 18.dpText,
                    platformStyle = PlatformTextStyle(includeFontPadding = false)
                ),
                textAlign = TextAlign.Right
            )
        }
    }
}

/**
 * Draws exactly ShareQuickCommandMaxCount inputs whatever the list size: missing entries show as
 * empty and extra entries are not shown. Each input forwards its edits, clears, focus changes and
 * position, tagged with its index.
 */
@Composable
private fun ShareAgentQuickCommandsCard(
    commands: List<String>,
    enabled: Boolean,
    onQuickCommandChange: (Int, String) -> Unit,
    onInputFocusChanged: (Int, Boolean) -> Unit,
    onInputPositioned: (Int, LayoutCoordinates) -> Unit,
    modifier: Modifier = Modifier
) {
    // The fixed 244dp height fits the label and three inputs: 16dp top padding, a 24dp label, 3 ×
    // (12dp gap + 48dp input) and 24dp bottom padding add up to 244.
    Surface(
        modifier = modifier.fillMaxWidth().height(244.dp)
            .border(UniClawPageStyle.hairlineThickness, UniClawPageStyle.cardStroke, ShareAgentCardShape),
        shape = ShareAgentCardShape,
        color = UniClawPageStyle.cardBackground
    ) {
        Column(
            modifier = Modifier.fillMaxSize().padding(start = 16.dp, top = 16.dp, end = 16.dp, bottom = 24.dp),
            horizontalAlignment = Alignment.Start
        ) {
            ShareAgentRequiredLabel(text = stringResource(R.string.pages_discover_share_quick_commands_label))
            // The last input gets Done and the others Next, so with three inputs indexes 0 and 1
            // show Next and index 2 shows Done. Only index 0 uses the start placeholder.
            repeat(ShareQuickCommandMaxCount) { index ->
                ShareAgentQuickCommandInput(
                    value = commands.getOrElse(index) { "" },
                    placeholder = if (index == 0) stringResource(R.string.pages_discover_share_quick_command_start_placeholder) else stringResource(R.string.pages_discover_share_quick_command_more_placeholder),
                    enabled = enabled,
                    imeAction = if (index == ShareQuickCommandMaxCount - 1) ImeAction.Done else ImeAction.Next,
                    onValueChange = { value -> onQuickCommandChange(index, value) },
                    onClear = { onQuickCommandChange(index, "") },
                    onFocusChanged = { focused -> onInputFocusChanged(index, focused) },
                    modifier = Modifier.padding(top = 12.dp).onGloballyPositioned { coordinates ->
                        onInputPositioned(index, coordinates)
                    }
                )
            }
        }
    }
}

/**
 * Maps an input index to its focus key. Indexes 0 and 1 map directly, and every other index,
 * negatives included, falls to QUICK_COMMAND_2; with three inputs only index 2 reaches that
 * branch.
 */
private fun shareAgentQuickCommandFocusKey(index: Int): ShareAgentFocusedField {
    return when (index) {
        0 -> ShareAgentFocusedField.QUICK_COMMAND_0
        1 -> ShareAgentFocusedField.QUICK_COMMAND_1
        else -> ShareAgentFocusedField.QUICK_COMMAND_2
    }
}

/**
 * A label followed by the required-suffix string in the secondary colour, both in the same text
 * style so they read as one line.
 */
@Composable
private fun ShareAgentRequiredLabel(text: String) {
    Row(
        modifier = Modifier.fillMaxWidth().height(24.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(
            text = text,
            color = UniClawDesignSpec.Colors.textPrimary,
            style = TextStyle(
                fontSize = 16.dpText,
                fontWeight = FontWeight.W400,
                lineHeight = 24.dpText,
                platformStyle = PlatformTextStyle(includeFontPadding = false)
            )
        )
        Text(
            text = stringResource(R.string.pages_discover_share_required_suffix),
            color = UniClawDesignSpec.Colors.textSecondary,
            style = TextStyle(
                fontSize = 16.dpText,
                fontWeight = FontWeight.W400,
                lineHeight = 24.dpText,
                platformStyle = PlatformTextStyle(includeFontPadding = false)
            )
        )
    }
}

/**
 * A single-line quick-command box whose border turns the primary button colour while focused, with
 * a clear icon once it holds non-blank text.
 */
@Composable
private fun ShareAgentQuickCommandInput(
    value: String,
    placeholder: String,
    enabled: Boolean,
    imeAction: ImeAction,
    onValueChange: (String) -> Unit,
    onClear: () -> Unit,
    onFocusChanged: (Boolean) -> Unit,
    modifier: Modifier = Modifier
) {
    // The local focus flag drives only the border colour; the parent learns about focus through
    // onFocusChanged.
    var focused by remember { mutableStateOf(false) }
    val shape = ShareAgentInputShape
    Box(
        modifier = modifier
            .fillMaxWidth()
            .height(48.dp)
            .clip(shape)
            .background(UniClawPageStyle.cardBackground)
            .border(
                width = 1.dp,
                color = if (focused) UniClawDesignSpec.Colors.buttonBgPrimary else UniClawDesignSpec.Colors.borderStrong,
                shape = shape
            )
            .padding(start = 12.dp, end = 16.dp),
        contentAlignment = Alignment.CenterStart
    ) {
        // When the value is non-blank the field gives up 32dp at its end, room for the 24dp clear
        // icon aligned there, so text never runs under the icon.
        BasicTextField(
            value = value,
            onValueChange = onValueChange,
            modifier = Modifier.fillMaxWidth().padding(end = if (value.isBlank()) 0.dp else 32.dp).onFocusChanged {
                // The local flag and the parent are updated from the same focus event, so the
                // border and the scroll controller agree on which input has focus.
                focused = it.isFocused
                onFocusChanged(it.isFocused)
            },
            enabled = enabled,
            textStyle = TextStyle(
                color = UniClawDesignSpec.Colors.textPrimary,
                fontSize = 16.dpText,
                fontWeight = FontWeight.W400,
                lineHeight = 24.dpText,
                platformStyle = PlatformTextStyle(includeFontPadding = false)
            ),
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Text, imeAction = imeAction),
            singleLine = true,
            decorationBox = { innerTextField ->
                if (value.isBlank()) {
                    // Like the description placeholder, this one shows for blank or
                    // whitespace-only text and is drawn beneath the inner field.
                    Text(
                        text = placeholder,
                        color = UniClawDesignSpec.Colors.textPlaceholder,
                        style = TextStyle(
                            fontSize = 16.dpText,
                            fontWeight = FontWeight.W400,
                            lineHeight = 24.dpText,
                            platformStyle = PlatformTextStyle(includeFontPadding = false)
                        ),
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis
                    )
                }
                innerTextField()
            }
        )
        // The clear icon appears under the same non-blank rule as the 32dp padding above; tapping
        // it calls onClear, which the card turns into an empty string for this index.
        if (value.isNotBlank()) {
            Image(
                painter = painterResource(R.drawable.lanhu_share_agent_clear_24),
                contentDescription = null,
                modifier = Modifier.align(Alignment.CenterEnd).size(24.dp).uniclawClickable(shape = CircleShape, onClick = onClear)
            )
        }
    }
}

/**
 * A two-button bar pinned to the bottom of its parent Box, 65dp tall before insets. imePadding and
 * navigationBarsPadding keep it above the keyboard and the navigation bar.
 */
@Composable
private fun ShareAgentBottomBar(
    leftText: String,
    rightText: String,
    rightEnabled: Boolean,
    onLeft: () -> Unit,
    onRight: () -> Unit,
    modifier: Modifier = Modifier
) {
    Box(
        modifier = modifier
            .fillMaxWidth()
            .height(65.dp)
            .imePadding()
            .navigationBarsPadding(),
        contentAlignment = Alignment.TopStart
    ) {
        // The 48dp row is shifted up 7dp inside the bar, so it sits closer to the content than the
        // bar's vertical centre.
        Row(
            modifier = Modifier
                .align(Alignment.TopCenter)
                .offset(y = (-7).dp)
                .fillMaxWidth()
                .height(48.dp)
                .padding(horizontal = pageHorizontalPadding),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            // The left button uses the same colours enabled or disabled and gets no enabled flag,
            // so its look never changes.
            UniClawActionButtonSurface(
                text = leftText,
                onClick = onLeft,
                modifier = Modifier.width(120.dp),
                containerColor = UniClawDesignSpec.Colors.bgSecondary,
                disabledContainerColor = UniClawDesignSpec.Colors.bgSecondary,
                textColor = UniClawDesignSpec.Colors.textPrimary,
                disabledTextColor = UniClawDesignSpec.Colors.textPrimary,
                shape = ShareAgentButtonShape,
                borderColor = UniClawDesignSpec.Colors.borderStrong,
                borderWidth = 1.dp
            )
            // The right button takes the remaining width up to 203dp, and rightEnabled decides
            // whether onRight can fire.
            UniClawActionButton(
                text = rightText,
                onClick = onRight,
                enabled = rightEnabled,
                modifier = Modifier.weight(1f).widthIn(max = 203.dp),
                shape = ShareAgentButtonShape
            )
        }
    }
}

/**
 * One loading label shared by the agent-list load and the detail load.
 */
@Composable
private fun ShareAgentLoadingText(modifier: Modifier = Modifier) {
    Text(
        text = stringResource(R.string.pages_discover_team_detail_loading),
        modifier = modifier,
        color = UniClawDesignSpec.Colors.textSecondary,
        style = TextStyle(
            fontSize = 13.dpText,
            fontWeight = FontWeight.W400,
            lineHeight = 20.dpText,
            platformStyle = PlatformTextStyle(includeFontPadding = false)
        )
    )
}

/**
 * Used only by the description counter in ShareAgentDescriptionCard.
 */
private const val ShareDescriptionMaxLength = 40

/**
 * Sets how many quick-command inputs are drawn, and the last index gets ImeAction.Done.
 * shareAgentQuickCommandFocusKey has keys for three inputs, so raising this value would send the
 * extra inputs to QUICK_COMMAND_2.
 */
private const val ShareQuickCommandMaxCount = 3
