/*
 * Provides a row whose content can be dragged left to uncover a strip of action buttons sitting
 * behind it. A pointer-input loop on the content decides per gesture whether the drag is
 * horizontal, then moves the shared offsetX state, clamped between minus the full button-strip
 * width and zero. An animated copy of that offset positions the content and decides whether the
 * button strip is composed at all. Releasing snaps the row fully open or closed, and tapping any
 * button closes it before running that button's callback.
 */
package com.peldavo.claw.common.ui

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.input.pointer.positionChange
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalViewConfiguration
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import com.peldavo.claw.common.ui.theme.getDpText
import kotlin.math.abs
import kotlin.math.hypot
import kotlin.math.roundToInt

/**
 * Describes one button; when iconResId is set the icon is drawn and the label is not shown, and
 * circleButton leaves the button's own background transparent.
 */
data class SwipeAction(
    val label: String,
    val color: Color,
    val iconResId: Int? = null,
    val iconSizeDp: Dp = 24.dp,
    /** 为 true 时按钮无色圈，仅图标本身带有色圆背景（如图标自带 drawable） */
    val circleButton: Boolean = false,
    val onClick: () -> Unit,
)

/**
 * 左滑显示操作按钮（删除、编辑等），点击任意按钮后自动收起。
 * actions: 按钮列表，从左到右排列。
 * revealedBackgroundColor: 滑开时按钮区域的背景色。
 *
 * 横向/纵向轻推时累积位移超过 [ViewConfiguration.touchSlop] 再判定方向，
 * 判定为非横向滑动时结束本次手势处理，交还给外层。
 */
@Composable
fun SwipeToRevealRow(
    actions: List<SwipeAction>,
    revealedBackgroundColor: Color = Color.Transparent,
    modifier: Modifier = Modifier,
    content: @Composable () -> Unit,
) {
    /**
     * Each button is 72.dp wide, matching the width given to every action Box below, so the strip
     * spans exactly actions.size buttons; at density 2 with two actions this gives 144px each and
     * 288px in total.
     */
    val actionWidthPx = with(LocalDensity.current) { 72.dp.toPx() }
    val totalWidthPx = actionWidthPx * actions.size
    val touchSlop = LocalViewConfiguration.current.touchSlop
    /**
     * Holds the target offset, kept in the range from -totalWidthPx to 0, where 0 means closed.
     */
    var offsetX by remember { mutableFloatStateOf(0f) }

    /**
     * Trails offsetX over 200 ms, so both drags and snaps render as a short animation rather than
     * a jump.
     */
    val animOffset by animateFloatAsState(
        targetValue = offsetX,
        animationSpec = tween(200),
        label = "swipeOffset",
    )

    /**
     * With no actions there is nothing to reveal, so no gesture handling is attached and the row
     * never moves.
     */
    val swipeGestureModifier =
        if (actions.isNotEmpty() && totalWidthPx > 0f) {
            // Keyed on width and slop so the detector restarts if the action count, density or
            // slop changes.
            Modifier.pointerInput(totalWidthPx, touchSlop) {
                val swipeRevealMaxPx = totalWidthPx
                awaitEachGesture {
                    val down = awaitFirstDown(requireUnconsumed = false)
                    var totalDx = 0f
                    var totalDy = 0f
                    /** null=待定, true=横向滑动；判定为纵向时直接结束，交还给外层 */
                    var consumedSwipe: Boolean? = null
                    while (true) {
                        val event = awaitPointerEvent()
                        // If the original pointer disappears from the event, the gesture ends with
                        // no snap applied.
                        val change = event.changes.firstOrNull { it.id == down.id } ?: return@awaitEachGesture
                        // Lifting the finger leaves the loop and falls through to the snap step
                        // below.
                        if (!change.pressed) break
                        val dx = change.positionChange().x
                        val dy = change.positionChange().y
                        if (consumedSwipe == null) {
                            totalDx += dx
                            totalDy += dy
                            // Direction is decided only once the accumulated motion reaches
                            // touchSlop. Example with slop 16: totals (-17, 5) give a distance of
                            // about 17.7, and 17 exceeds both 5×1.35 and 13.6, so it counts as a
                            // horizontal swipe.
                            if (hypot(totalDx, totalDy) >= touchSlop) {
                                val ax = abs(totalDx)
                                val ay = abs(totalDy)
                                // Mostly vertical or too-short horizontal motion ends handling
                                // unconsumed, leaving the drag to an enclosing scroller.
                                if (ax <= ay * 1.35f || ax < touchSlop * 0.85f) return@awaitEachGesture
                                consumedSwipe = true
                                change.consume()
                                // Applies all motion accumulated during the undecided phase at
                                // once, so the row catches up with the finger.
                                offsetX = (offsetX + totalDx).coerceIn(-swipeRevealMaxPx, 0f)
                            }
                        } else {
                            if (consumedSwipe != true) return@awaitEachGesture
                            // Only changes that actually moved are consumed, which keeps a parent
                            // from also scrolling.
                            if (dx != 0f || dy != 0f) change.consume()
                            offsetX = (offsetX + dx).coerceIn(-swipeRevealMaxPx, 0f)
                        }
                    }
                    if (consumedSwipe == true) {
                        // Snaps by halfway: with a 288px strip, releasing at -150 opens fully to
                        // -288, while releasing at -100 closes to 0.
                        offsetX = if (offsetX < -totalWidthPx / 2f) -totalWidthPx else 0f
                    }
                }
            }
        } else {
            Modifier
        }

    Box(modifier = modifier.fillMaxWidth()) {
        // 按钮只在滑动时显示，不占用静止时的 layout 宽度
        if (animOffset < -0.5f) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .matchParentSize()
                    .background(revealedBackgroundColor),
                horizontalArrangement = Arrangement.End,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                actions.forEach { action ->
                    Box(
                        modifier = Modifier
                            .width(72.dp)
                            .fillMaxHeight()
                            .background(
                                if (action.circleButton) Color.Transparent else action.color,
                            )
                            .clickable {
                                // Closing first lets the row animate shut even if onClick changes
                                // or removes this row.
                                offsetX = 0f
                                action.onClick()
                            },
                        contentAlignment = Alignment.Center,
                    ) {
                        if (action.iconResId != null) {
                            Image(
                                painter = painterResource(action.iconResId),
                                contentDescription = null,
                                modifier = Modifier.size(action.iconSizeDp),
                            )
                        } else {
                            Text(
                                text = action.label,
                                color = Color.White,
                                style = TextStyle(fontSize = getDpText(13), fontWeight = FontWeight.W600),
                            )
                        }
                    }
                }
            }
        }

        // The gesture modifier sits on the offset content, so the hit area moves together with
        // what the user drags.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .offset { IntOffset(animOffset.roundToInt(), 0) }
                .then(swipeGestureModifier),
        ) {
            content()
        }
    }
}
