/*
 * Renders one team stage card as a rounded surface with a title, an optional subtitle and
 * description, and a body chosen by card type: wrapping chips for single or multi choice, tappable
 * yes/no rows for switches, or a bulleted hint list for any other type. The current selection
 * lives in three remembered state holders keyed by payload.cardId, so a card with a new id starts
 * with fresh selections. On every recomposition the matching build*Summary function turns that
 * selection into a summary string. The submit pill is active only while that summary is non-blank,
 * and a tap hands the summary to onSubmit. The text styles at the end are shared by the card and
 * by SelectChip.
 */
package com.peldavo.claw.pages.chat.view

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.PlatformTextStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.peldavo.claw.R
import com.peldavo.claw.common.i18n.L10n
import com.peldavo.claw.common.ui.theme.UniClawDesignSpec
import com.peldavo.claw.common.ui.theme.getDpText
import com.peldavo.claw.pages.chat.model.TeamCardPayload
import com.peldavo.claw.pages.chat.model.TeamCardType

/**
 * Team Stage 卡片渲染器。
 *
 * 展示标题、副标题、描述，并按卡片类型渲染单选、多选、开关选项或提示列表。
 *
 * @param payload Stage 卡片载荷。
 * @param submitted 当前卡片是否已经提交过；已提交的卡片不允许再交互。
 * @param onSubmit 用户点击提交时回调生成后的摘要文本。
 * @param showAiGeneratedDisclaimer 是否在卡片底部展示 AI 生成内容声明。
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun TeamStageCardMessage(
    payload: TeamCardPayload,
    submitted: Boolean,
    onSubmit: (String) -> Unit,
    showAiGeneratedDisclaimer: Boolean = false
) {
    // Each holder is remembered per cardId. If the same composable is reused for a different
    // cardId, the old selection is dropped instead of carried over.
    val singleSelectedId = remember(payload.cardId) { mutableStateOf("") }
    // Maps option id to a selected flag. Reads compare with == true, so an absent key counts as
    // unselected. A state map is used so writes trigger recomposition.
    val multiSelectedIds = remember(payload.cardId) { mutableStateMapOf<String, Boolean>() }
    // Maps switch id to its on flag. A switch the user never touched has no key, reads as off, and
    // buildSwitchSummary reports it as no.
    val switchSelected = remember(payload.cardId) { mutableStateMapOf<String, Boolean>() }
    // Only the three REQUIRE_ types get interactive bodies and a submit pill. Every other value
    // falls to the hint list branch below.
    val cardType = TeamCardType.from(payload.cardType)
    // 只有未提交且需要用户输入的卡片才允许交互
    val canOperate = !submitted && (cardType == TeamCardType.REQUIRE_SINGLE ||
        cardType == TeamCardType.REQUIRE_MULTI ||
        cardType == TeamCardType.REQUIRE_SWITCH)

    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(16.dp),
        color = UniClawDesignSpec.Colors.bubbleQuoteBg
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp, vertical = 12.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
            horizontalAlignment = Alignment.Start
        ) {
            Text(
                text = payload.title,
                style = TeamStageTitleStyle,
                color = UniClawDesignSpec.Colors.textPrimary
            )
            // The title is always drawn, while a blank subtitle or description is skipped entirely
            // so it leaves no empty gap in the spaced column.
            if (payload.subtitle.isNotBlank()) {
                Text(
                    text = payload.subtitle,
                    style = TeamStageBodyStyle,
                    color = UniClawDesignSpec.Colors.textSecondary
                )
            }
            if (payload.description.isNotBlank()) {
                Text(
                    text = payload.description,
                    style = TeamStageBodyStyle,
                    color = UniClawDesignSpec.Colors.textSecondary
                )
            }

            when (cardType) {
                TeamCardType.REQUIRE_SINGLE -> {
                    FlowRow(
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalArrangement = Arrangement.spacedBy(8.dp)
                    ) {
                        // Chips follow payload order and wrap onto new rows when they run out of
                        // width.
                        payload.options.forEach { option ->
                            val selected = singleSelectedId.value == option.id
                            SelectChip(
                                text = option.label,
                                selected = selected,
                                enabled = canOperate
                            ) {
                                // Tapping the already selected chip writes the same id again, so a
                                // single choice can be replaced but never cleared.
                                singleSelectedId.value = option.id
                            }
                        }
                    }
                }

                TeamCardType.REQUIRE_MULTI -> {
                    FlowRow(
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalArrangement = Arrangement.spacedBy(8.dp)
                    ) {
                        payload.options.forEach { option ->
                            val selected = multiSelectedIds[option.id] == true
                            SelectChip(
                                text = option.label,
                                selected = selected,
                                enabled = canOperate
                            ) {
                                // Toggles against the value read during composition. For example,
                                // an unselected option writes true, and tapping it again after
                                // recomposition writes false.
                                multiSelectedIds[option.id] = !selected
                            }
                        }
                    }
                }

                TeamCardType.REQUIRE_SWITCH -> {
                    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                        // Switch rows come from payload.switches, not payload.options, so a switch
                        // card with options but no switches shows nothing here and produces an
                        // empty summary.
                        payload.switches.forEach { item ->
                            val checked = switchSelected[item.id] == true
                            Row(
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .background(
                                        if (checked) {
                                            UniClawDesignSpec.Colors.bgSurface
                                        } else {
                                            UniClawDesignSpec.Colors.bgCanvas
                                        },
                                        RoundedCornerShape(UniClawDesignSpec.Radius.bubble)
                                    )
                                    .clickable(enabled = canOperate) {
                                        // Same toggle pattern as the multi chips. The row
                                        // background and the yes/no label both follow the new
                                        // value on the next recomposition.
                                        switchSelected[item.id] = !checked
                                    }
                                    .padding(horizontal = 12.dp, vertical = 8.dp),
                                horizontalArrangement = Arrangement.SpaceBetween,
                                verticalAlignment = Alignment.Top
                            ) {
                                Text(
                                    text = item.title,
                                    style = TeamStageChipStyle,
                                    color = UniClawDesignSpec.Colors.textPrimary
                                )
                                Text(
                                    text = if (checked) {
                                        // Uses the same yes/no strings that buildSwitchSummary
                                        // writes into the summary, so the row and the submitted
                                        // text agree.
                                        stringResource(R.string.common_choice_yes)
                                    } else {
                                        stringResource(R.string.common_choice_no)
                                    },
                                    style = TeamStageActionStyle,
                                    color = if (checked) {
                                        UniClawDesignSpec.Colors.textLink
                                    } else {
                                        UniClawDesignSpec.Colors.textSecondary
                                    }
                                )
                            }
                        }
                    }
                }

                else -> {
                    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                        // Hints are plain text. Because canOperate is false for these types, no
                        // submit pill follows them.
                        payload.hints.forEach { hint ->
                            Text(
                                text = "• $hint",
                                style = TeamStageBodyStyle,
                                color = UniClawDesignSpec.Colors.textSecondary
                            )
                        }
                    }
                }
            }

            if (canOperate) {
                // Recomputed from the live selection on every recomposition. For example, a multi
                // card with options A, B, C where A and C are selected yields the title formatted
                // with A's and C's values joined by the localized separator.
                val summary = when (cardType) {
                    TeamCardType.REQUIRE_SINGLE -> buildSingleSummary(payload, singleSelectedId.value)
                    TeamCardType.REQUIRE_MULTI -> buildMultiSummary(payload, multiSelectedIds)
                    TeamCardType.REQUIRE_SWITCH -> buildSwitchSummary(payload, switchSelected)
                    else -> ""
                }
                Surface(
                    modifier = Modifier
                        .clickable(enabled = summary.isNotBlank()) {
                            if (summary.isNotBlank()) {
                                onSubmit(summary)
                            }
                        },
                    shape = RoundedCornerShape(999.dp),
                    color = if (summary.isNotBlank()) {
                        UniClawDesignSpec.Colors.brandGreen
                    } else {
                        UniClawDesignSpec.Colors.bgSecondary
                    }
                ) {
                    Text(
                        text = if (submitted) stringResource(R.string.pages_team_stage_submitted) else stringResource(R.string.pages_team_stage_submit_selection),
                        style = TeamStageActionStyle,
                        color = if (summary.isNotBlank()) {
                            UniClawDesignSpec.Colors.textOnBrand
                        } else {
                            UniClawDesignSpec.Colors.textSecondary
                        },
                        modifier = Modifier.padding(horizontal = 14.dp, vertical = 6.dp)
                    )
                }
            } else if (submitted) {
                Text(
                    text = stringResource(R.string.pages_team_stage_submitted),
                    style = TeamStageActionStyle,
                    color = UniClawDesignSpec.Colors.textLink
                )
            }
            // The disclaimer is placed last, after the pill or the submitted label.
            if (showAiGeneratedDisclaimer) {
                ChatAiGeneratedDisclaimer()
            }
        }
    }
}

/**
 * 单选和多选卡片共用的选项芯片。
 *
 * @param text 选项展示文本。
 * @param selected 当前是否被选中。
 * @param enabled 当前卡片是否允许触发选择。
 * @param onClick 点击后由外层更新当前选中状态。
 */
@Composable
internal fun SelectChip(
    text: String,
    selected: Boolean,
    enabled: Boolean,
    onClick: () -> Unit
) {
    // Clicking is disabled when enabled is false, and the chip keeps no state of its own. The
    // caller decides what a tap changes and passes the result back through selected.
    Surface(
        modifier = Modifier.clickable(enabled = enabled, onClick = onClick),
        shape = RoundedCornerShape(999.dp),
        color = if (selected) {
            UniClawDesignSpec.Colors.bgSurface
        } else {
            UniClawDesignSpec.Colors.bgCanvas
        }
    ) {
        Text(
            text = text,
            style = TeamStageChipStyle,
            color = if (selected) {
                UniClawDesignSpec.Colors.textLink
            } else {
                UniClawDesignSpec.Colors.textPrimary
            },
            modifier = Modifier.padding(horizontal = 10.dp, vertical = 6.dp)
        )
    }
}

/**
 * 根据单选卡片选择结果生成用户可见摘要。
 *
 * 未找到选中的选项时返回空字符串。
 */
internal fun buildSingleSummary(payload: TeamCardPayload, selectedId: String): String {
    // Returns an empty string when no option id matches the selection, which keeps the submit pill
    // disabled. If ids repeat, the first match wins.
    val option = payload.options.firstOrNull { it.id == selectedId } ?: return ""
    // The summary uses option.value, while the chip shows option.label, so the sent text can
    // differ from what the user tapped.
    return L10n.text(R.string.pages_team_stage_summary_format, payload.title, option.value)
}

/**
 * 根据多选卡片选择结果生成用户可见摘要。
 *
 * 该函数不解释选项含义，只把选中的选项值连接后与卡片标题一起格式化；未选中任何选项时返回空字符串。
 */
internal fun buildMultiSummary(payload: TeamCardPayload, selectedMap: Map<String, Boolean>): String {
    // Values follow payload order, not the order the user tapped them. Stale map entries for ids
    // not in options are ignored.
    val values = payload.options.filter { selectedMap[it.id] == true }.map { it.value }
    // An empty string tells the card to keep the submit pill disabled.
    if (values.isEmpty()) {
        return ""
    }
    return L10n.text(
        R.string.pages_team_stage_summary_format,
        payload.title,
        values.joinToString(L10n.text(R.string.pages_team_stage_summary_separator))
    )
}

/**
 * 根据 switch 卡片选择结果生成用户可见摘要。
 *
 * 关闭态也会作为用户可见结论写进消息内容，每个开关占一行。
 */
internal fun buildSwitchSummary(payload: TeamCardPayload, selectedMap: Map<String, Boolean>): String {
    // An empty switch list gives an empty summary. With at least one switch, a summary is built
    // even if nothing was toggled, because off states are still reported.
    if (payload.switches.isEmpty()) {
        return ""
    }
    // Each switch contributes one line formatted from its title and a localized yes or no. For
    // example, two switches with only the first on produce a yes line followed by a no line,
    // joined by a newline.
    return payload.switches.joinToString("\n") { item ->
        val isOn = selectedMap[item.id] == true
        L10n.text(
            R.string.pages_team_stage_summary_format,
            item.title,
            if (isOn) L10n.text(R.string.common_choice_yes) else L10n.text(R.string.common_choice_no)
        )
    }
}

/**
 * All four styles turn off font padding so the explicit line heights alone set the vertical
 * spacing. This title style is 14 with a 22 line height at weight 700.
 */
internal val TeamStageTitleStyle = TextStyle(
    fontSize = 14.getDpText(),
    lineHeight = 22.getDpText(),
    fontWeight = FontWeight.W700,
    platformStyle = PlatformTextStyle(includeFontPadding = false)
)

/**
 * Body text for the subtitle, description and hints: size 12, line height 20, weight 400.
 */
internal val TeamStageBodyStyle = TextStyle(
    fontSize = 12.getDpText(),
    lineHeight = 20.getDpText(),
    fontWeight = FontWeight.W400,
    platformStyle = PlatformTextStyle(includeFontPadding = false)
)

/**
 * Chip and switch title text shares the body metrics but uses weight 500.
 */
internal val TeamStageChipStyle = TextStyle(
    fontSize = 12.getDpText(),
    lineHeight = 20.getDpText(),
    fontWeight = FontWeight.W500,
    platformStyle = PlatformTextStyle(includeFontPadding = false)
)

/**
 * Used for the submit pill, the submitted label and the yes/no switch labels, at weight 600.
 */
internal val TeamStageActionStyle = TextStyle(
    fontSize = 12.getDpText(),
    lineHeight = 20.getDpText(),
    fontWeight = FontWeight.W600,
    platformStyle = PlatformTextStyle(includeFontPadding = false)
)
