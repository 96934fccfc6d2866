/*
 * Renders a page for forming a group face to face: the user types a four-digit room code on an
 * on-screen keypad, watches others join, then enters the new group chat. All state lives in
 * FaceToFaceGroupViewModel (roomCode, participants, isJoiningRoom, createdGroup). The screen reads
 * that state on each composition, and user input goes back to the model through the callbacks it
 * passes down. The layout switches once more than one participant is present: the joined-members
 * hint, the participant grid and the enter button replace the code prompt and the keypad. When
 * createdGroup becomes non-null, an effect clears it and navigates to that group's chat. The
 * private composables below keep no state of their own, except the animated dots in the waiting
 * cell.
 */
package com.peldavo.claw.pages.facetofacegroup.view

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Backspace
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.peldavo.claw.R
import com.peldavo.claw.common.base.PageWrapper
import com.peldavo.claw.common.router.RouterManager
import com.peldavo.claw.common.ui.AvatarView
import com.peldavo.claw.common.ui.GroupStylePageTopBar
import com.peldavo.claw.common.ui.UniClawPrimaryButton
import com.peldavo.claw.common.ui.theme.uniclawClickable
import com.peldavo.claw.common.ui.theme.UniClawDesignSpec
import com.peldavo.claw.common.ui.theme.UniClawPageStyle
import com.peldavo.claw.common.ui.theme.pageHorizontalPadding
import com.peldavo.claw.features.auth.AuthState
import com.peldavo.claw.pages.conversationlist.model.ConversationType
import com.peldavo.claw.pages.facetofacegroup.viewmodel.FaceToFaceGroupViewModel
import com.peldavo.claw.pages.facetofacegroup.viewmodel.FaceToFaceParticipant
import java.net.URLEncoder
import kotlinx.coroutines.delay

/**
 * Sets how many code cells are drawn and the length at which the waiting hint appears; nothing in
 * this file stops roomCode from growing longer.
 */
private const val FaceCodeLength = 4

/**
 * @brief 面对面建群页面。
 * @param model 面对面建群页面状态。
 * @return 无返回值。
 */
@Composable
fun FaceToFaceGroupScreen(
    model: FaceToFaceGroupViewModel = viewModel()
) {
    // Because hasSession is the effect key below, refreshFriends runs again whenever the login
    // state flips to true during this screen's lifetime.
    val hasSession = AuthState.hasSession()
    val participants = model.participants
    // With zero or one participant the page stays in code-entry mode; two or more switch every
    // branch below to the joined-members layout.
    val showJoinedMembers = participants.size > 1
    // 有登录态时同步好友列表。
    LaunchedEffect(hasSession) {
        // A logout also relaunches the effect, but it does nothing in that case.
        if (hasSession) {
            model.refreshFriends()
        }
    }

    // Keyed on Unit, so this runs once while the screen is in composition; the block's last
    // expression is its result, so ScreenDisposeEffect(model) must return the
    // DisposableEffectResult.
    DisposableEffect(Unit) {
        ScreenDisposeEffect(model)
    }

    // Keyed on createdGroup, so it relaunches each time the model publishes a different group; a
    // null value returns at once.
    LaunchedEffect(model.createdGroup) {
        val group = model.createdGroup ?: return@LaunchedEffect
        // Form-encodes the values so characters like '/', '?' or spaces cannot break the route;
        // for example "A/B C" becomes "A%2FB+C".
        val encodedTitle = URLEncoder.encode(group.name, "UTF-8")
        val encodedImGroupId = URLEncoder.encode(group.imGroupId, "UTF-8")
        // Returns to the group-create page when it is still in the back stack, otherwise to this
        // face-to-face page.
        val returnTarget = if (RouterManager.hasRouteInBackStack("pages/group/create")) {
            "pages/group/create"
        } else {
            "pages/group/face-to-face"
        }
        // Clears the group before navigating. When the key becomes null, the relaunched effect
        // returns early, so one created group leads to at most one navigation.
        model.consumeCreatedGroup()
        RouterManager.navigate(
            "pages/chat/${group.id}/${ConversationType.GROUP.value}/$encodedTitle?rawConversationId=$encodedImGroupId",
            returnTarget,
            true
        )
    }

    PageWrapper(viewModel = model) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .background(UniClawPageStyle.pageBackground),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            GroupStylePageTopBar(
                title = stringResource(R.string.pages_friendadd_face_title),
                onBackClick = BackNavigation
            )
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(horizontal = pageHorizontalPadding, vertical = 20.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                // The description swaps to the joined-members hint as soon as the grid is shown.
                Text(
                    text = if (showJoinedMembers) {
                        stringResource(R.string.pages_friendadd_face_joined_members_hint)
                    } else {
                        stringResource(R.string.pages_friendadd_face_desc)
                    },
                    modifier = Modifier
                        .fillMaxWidth(),
                    color = UniClawDesignSpec.Colors.textSecondary,
                    textAlign = TextAlign.Center,
                    style = UniClawDesignSpec.Type.listPreview
                )
                // Always draws four cells, however many digits roomCode holds.
                FaceCodeRow(
                    code = model.roomCode,
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(top = 18.dp)
                )
                // The waiting hint appears only when exactly four digits have been entered and
                // nobody else has joined yet. A code of any other length hides it.
                if (model.roomCode.length == FaceCodeLength && !showJoinedMembers) {
                    FaceWaitingHint(
                        loading = model.isJoiningRoom,
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(top = 16.dp)
                    )
                }
                if (showJoinedMembers) {
                    FaceParticipantGrid(
                        participants = participants,
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(top = 24.dp)
                    )
                }
                // The weighted spacer takes all leftover height, so the keypad or enter button
                // sits at the bottom of the page.
                Spacer(modifier = Modifier.weight(1f))
                if (showJoinedMembers) {
                    // The button's enabled state comes only from canEnterChat(). The click handler
                    // is built from the current hasSession value and the model.
                    UniClawPrimaryButton(
                        text = stringResource(R.string.pages_friendadd_face_enter_group),
                        onClick = CreateGroupOrLogin(hasSession, model),
                        modifier = Modifier
                            .fillMaxWidth()
                            .navigationBarsPadding(),
                        enabled = model.canEnterChat()
                    )
                } else {
                    // Digit and delete callbacks are built from the model; the keypad itself only
                    // reports which key was pressed.
                    FaceNumberKeyboard(
                        roomCode = model.roomCode,
                        onDigitClick = DigitAppender(hasSession, model),
                        onDeleteClick = RemoveLastDigitAction(model),
                        modifier = Modifier
                            .fillMaxWidth()
                            .navigationBarsPadding()
                    )
                }
            }
        }
    }
}

/**
 * @brief 绘制面对面建群四位数字码。
 * @param code 当前已输入房间码。
 * @param modifier 外部布局修饰符。
 * @return 无返回值。
 */
@Composable
private fun FaceCodeRow(
    code: String,
    modifier: Modifier = Modifier
) {
    Row(
        modifier = modifier,
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.Top
    ) {
        // Each index reads its digit with getOrNull, so a short code leaves empty cells. For
        // example, "12" draws '1', '2' and two empty cells, and characters past index 3 are never
        // drawn.
        repeat(FaceCodeLength) { index ->
            FaceCodeCell(
                digit = code.getOrNull(index)
            )
            // Spacers go only between cells, giving three 12dp gaps for four cells.
            if (index < FaceCodeLength - 1) {
                Spacer(modifier = Modifier.width(12.dp))
            }
        }
    }
}

/**
 * @brief 绘制单个房间码格子。
 * @param digit 当前数字，空格传 null。
 * @return 无返回值。
 */
@Composable
private fun FaceCodeCell(digit: Char?) {
    // The same shape is used for both background and border so their corners line up.
    val shape = RoundedCornerShape(UniClawDesignSpec.Radius.otp)
    Box(
        modifier = Modifier
            .size(
                width = UniClawDesignSpec.Size.otpCellWidth,
                height = UniClawDesignSpec.Size.otpCellHeight
            )
            .background(
                color = UniClawPageStyle.cardBackground,
                shape = shape
            )
            .border(
                width = UniClawPageStyle.hairlineThickness,
                color = UniClawPageStyle.cardStroke,
                shape = shape
            ),
        contentAlignment = Alignment.Center
    ) {
        // An empty cell renders an empty string; the placeholder colour then has no visible glyph
        // to apply to.
        Text(
            text = digit?.toString().orEmpty(),
            color = if (digit == null) {
                UniClawDesignSpec.Colors.textPlaceholder
            } else {
                UniClawDesignSpec.Colors.textPrimary
            },
            style = UniClawDesignSpec.Type.otp
        )
    }
}

/**
 * @brief 绘制面对面建群等待加入状态。
 * @param loading 是否正在加入房间。
 * @param modifier 外部布局修饰符。
 * @return 无返回值。
 */
@Composable
private fun FaceWaitingHint(
    loading: Boolean,
    modifier: Modifier = Modifier
) {
    Box(
        modifier = modifier,
        contentAlignment = Alignment.Center
    ) {
        // While a join is in progress a small spinner replaces the waiting text in the same
        // centred box.
        if (loading) {
            CircularProgressIndicator(
                modifier = Modifier.size(18.dp),
                color = UniClawDesignSpec.Colors.textSecondary,
                strokeWidth = 2.dp
            )
        } else {
            Text(
                text = stringResource(R.string.pages_friendadd_face_waiting_join_hint),
                color = UniClawDesignSpec.Colors.textSecondary,
                style = UniClawDesignSpec.Type.meta
            )
        }
    }
}

/**
 * @brief 绘制面对面建群参与者宫格。
 * @param participants 参与者列表。
 * @param modifier 外部布局修饰符。
 * @return 无返回值。
 */
@Composable
private fun FaceParticipantGrid(
    participants: List<FaceToFaceParticipant>,
    modifier: Modifier = Modifier
) {
    // At most 11 participants are shown, and one extra slot is always added for the waiting cell.
    // This caps the grid at 12 slots, which is three rows of four.
    val displayParticipants = participants.take(11)
    val slotCount = displayParticipants.size + 1
    // Ceiling division by four. For example, 5 participants give 6 slots and (6 + 3) / 4 = 2 rows:
    // row 0 covers slots 0 to 3, and row 1 covers slots 4 and 5.
    val rowCount = (slotCount + 3) / 4
    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.spacedBy(20.dp),
        horizontalAlignment = Alignment.Start
    ) {
        repeat(rowCount) { rowIndex ->
            val start = rowIndex * 4
            // The last row ends at slotCount, so it may hold fewer than four slots.
            val end = minOf(start + 4, slotCount)
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(20.dp),
                verticalAlignment = Alignment.Top
            ) {
                for (slotIndex in start until end) {
                    // The slot at index displayParticipants.size has no participant, so exactly
                    // one waiting cell appears, always in the final slot.
                    val participant = displayParticipants.getOrNull(slotIndex)
                    if (participant != null) {
                        FaceParticipantCell(
                            participant = participant,
                            modifier = Modifier.weight(1f)
                        )
                    } else {
                        FaceParticipantWaitingCell(
                            modifier = Modifier.weight(1f)
                        )
                    }
                }
                // Pads a short last row with weighted spacers so its cells keep the same width as
                // cells in full rows. In the 6-slot example, row 1 gets two spacers.
                repeat(4 - (end - start)) {
                    Spacer(modifier = Modifier.weight(1f))
                }
            }
        }
    }
}

/**
 * @brief 绘制单个已加入参与者。
 * @param participant 参与者展示信息。
 * @param modifier 外部布局修饰符。
 * @return 无返回值。
 */
@Composable
private fun FaceParticipantCell(
    participant: FaceToFaceParticipant,
    modifier: Modifier = Modifier
) {
    Column(
        modifier = modifier,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        AvatarView(
            participant.displayName,
            false,
            48.dp,
            avatarUrl = participant.avatar,
            fallbackLabel = stringResource(R.string.pages_friends_avatar_fallback)
        )
        // Long names are cut to one ellipsized line so every cell in a row keeps the same height.
        Text(
            text = participant.displayName,
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = 6.dp),
            color = UniClawDesignSpec.Colors.textSecondary,
            textAlign = TextAlign.Center,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
            style = UniClawDesignSpec.Type.meta
        )
    }
}

/**
 * @brief 绘制面对面建群剩余名额的循环三点等待格子。
 * @param modifier 外部布局修饰符。
 * @return 无返回值。
 */
@Composable
private fun FaceParticipantWaitingCell(modifier: Modifier = Modifier) {
    // Held in remember, so the count survives recomposition; each waiting cell animates on its
    // own.
    var visibleDotCount by remember { mutableIntStateOf(1) }
    // 每 360 毫秒循环切换可见点数（1 到 3）。
    LaunchedEffect(Unit) {
        // The loop has no exit of its own. It stops when the cell leaves composition and the
        // effect's coroutine is cancelled at delay.
        while (true) {
            delay(360L)
            // Cycles 1 → 2 → 3 → 1, so one full cycle takes about 1080 ms.
            visibleDotCount = if (visibleDotCount >= 3) 1 else visibleDotCount + 1
        }
    }
    Column(
        modifier = modifier,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Box(
            modifier = Modifier
                .size(48.dp)
                .background(
                    color = UniClawDesignSpec.Colors.bgSurface.copy(alpha = 0.6f),
                    shape = CircleShape
                )
                .border(
                    width = UniClawPageStyle.hairlineThickness,
                    color = UniClawDesignSpec.Colors.bgSurface,
                    shape = CircleShape
                ),
            contentAlignment = Alignment.Center
        ) {
            Row(
                horizontalArrangement = Arrangement.spacedBy(4.dp),
                verticalAlignment = Alignment.Top
            ) {
                // Dots with index below visibleDotCount use rising alphas of 0.6, 0.8 and 1; the
                // rest are dimmed to 0.18. With a count of 2, the alphas are 0.6, 0.8 and 0.18.
                repeat(3) { index ->
                    val alpha = when (index) {
                        0 -> 0.6f
                        1 -> 0.8f
                        else -> 1f
                    }
                    Box(
                        modifier = Modifier
                            .size(6.dp)
                            .background(
                                color = UniClawDesignSpec.Colors.iconThird.copy(
                                    alpha = if (index < visibleDotCount) alpha else 0.18f
                                ),
                                shape = RoundedCornerShape(3.dp)
                            )
                    )
                }
            }
        }
        Spacer(modifier = Modifier.height(22.dp))
    }
}

/**
 * @brief 绘制面对面建群数字输入键盘。
 * @param roomCode 当前已输入房间码。
 * @param onDigitClick 数字点击回调。
 * @param onDeleteClick 删除点击回调。
 * @param modifier 外部布局修饰符。
 * @return 无返回值。
 */
@Composable
private fun FaceNumberKeyboard(
    roomCode: String,
    onDigitClick: (Int) -> Unit,
    onDeleteClick: () -> Unit,
    modifier: Modifier = Modifier
) {
    // Only digits 1 to 9 live in this grid; the bottom row with 0 and delete is built separately
    // so it can mix key types.
    val rows = listOf(
        listOf("1", "2", "3"),
        listOf("4", "5", "6"),
        listOf("7", "8", "9")
    )
    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalAlignment = Alignment.Start
    ) {
        rows.forEach { row ->
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.Top
            ) {
                // Labels are fixed digit strings, so toInt() always yields the digit 1 to 9 that
                // is passed to onDigitClick.
                row.forEach { label ->
                    FaceNumberKey(
                        label = label,
                        modifier = Modifier.weight(1f),
                        onClick = { onDigitClick(label.toInt()) }
                    )
                }
            }
        }
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.Top
        ) {
            // A blank weighted spacer of key height fills the left column, so 0 lines up under 8
            // and delete under 9.
            Spacer(
                modifier = Modifier
                    .weight(1f)
                    .height(56.dp)
            )
            FaceNumberKey(
                label = "0",
                modifier = Modifier.weight(1f),
                onClick = { onDigitClick(0) }
            )
            // Delete is disabled while roomCode is empty or only whitespace.
            FaceDeleteKey(
                enabled = roomCode.isNotBlank(),
                modifier = Modifier.weight(1f),
                onClick = onDeleteClick
            )
        }
    }
}

/**
 * @brief 绘制单个房间码数字键。
 * @param label 数字键文本。
 * @param modifier 外部布局修饰符。
 * @param onClick 点击回调。
 * @return 无返回值。
 */
@Composable
private fun FaceNumberKey(
    label: String,
    modifier: Modifier = Modifier,
    onClick: () -> Unit
) {
    // The shared shape also bounds the click ripple, so the feedback matches the key's rounded
    // outline.
    val shape = RoundedCornerShape(UniClawDesignSpec.Radius.input)
    Box(
        modifier = modifier
            .height(56.dp)
            .background(
                color = UniClawPageStyle.cardBackground,
                shape = shape
            )
            .border(
                width = UniClawPageStyle.hairlineThickness,
                color = UniClawPageStyle.cardStroke,
                shape = shape
            )
            .uniclawClickable(
                shape = shape,
                onClick = onClick
            ),
        contentAlignment = Alignment.Center
    ) {
        Text(
            text = label,
            color = UniClawDesignSpec.Colors.textPrimary,
            style = UniClawDesignSpec.Type.otp
        )
    }
}

/**
 * @brief 绘制面对面建群删除键。
 * @param enabled 是否可用。
 * @param modifier 外部布局修饰符。
 * @param onClick 点击回调。
 * @return 无返回值。
 */
@Composable
private fun FaceDeleteKey(
    enabled: Boolean,
    modifier: Modifier = Modifier,
    onClick: () -> Unit
) {
    // Looks like a digit key but passes enabled to uniclawClickable, so a disabled key ignores
    // taps.
    val shape = RoundedCornerShape(UniClawDesignSpec.Radius.input)
    Box(
        modifier = modifier
            .height(56.dp)
            .background(
                color = UniClawPageStyle.cardBackground,
                shape = shape
            )
            .border(
                width = UniClawPageStyle.hairlineThickness,
                color = UniClawPageStyle.cardStroke,
                shape = shape
            )
            .uniclawClickable(
                enabled = enabled,
                shape = shape,
                onClick = onClick
            ),
        contentAlignment = Alignment.Center
    ) {
        // The grey iconThird tint is the only visual sign that delete is disabled.
        Icon(
            imageVector = Icons.Outlined.Backspace,
            contentDescription = stringResource(R.string.common_action_clear),
            modifier = Modifier.size(22.dp),
            tint = if (enabled) {
                UniClawDesignSpec.Colors.iconPrimary
            } else {
                UniClawDesignSpec.Colors.iconThird
            }
        )
    }
}
