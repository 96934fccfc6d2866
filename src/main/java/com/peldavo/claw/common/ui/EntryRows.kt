/*
 * Builds tappable list-entry rows in Compose: a card-styled primary row with a caller-supplied
 * leading slot, and a flat secondary row with a label and an optional value. Both rows fill the
 * width at a fixed height and route taps through uniclawClickable with a rounded shape. Each ends
 * with an optional caller slot and then the shared right-arrow icon. The secondary row keeps those
 * trailing items pinned to the right edge whether or not a value is shown.
 */
package com.peldavo.claw.common.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.PlatformTextStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import com.peldavo.claw.R
import com.peldavo.claw.common.ui.theme.UniClawDesignSpec
import com.peldavo.claw.common.ui.theme.UniClawPageStyle
import com.peldavo.claw.common.ui.theme.dpText
import com.peldavo.claw.common.ui.theme.uniclawClickable

/**
 * Color.Unspecified keeps the drawable's own colors instead of tinting it with the current content
 * color, and the null contentDescription leaves the arrow out of accessibility announcements.
 */
@Composable
fun UniClawEntryTrailingArrow(
    modifier: Modifier = Modifier,
    size: Dp = UniClawDesignSpec.Size.icon,
) {
    Icon(
        painter = painterResource(R.drawable.uniclaw_secondary_arrow_right_icon),
        contentDescription = null,
        tint = Color.Unspecified,
        modifier = modifier.size(size),
    )
}

/**
 * The background, the border and the click feedback all use the same 20dp rounded shape, so the
 * ripple stays inside the card outline. The padding comes after the clickable, so the 18dp side
 * margins are tappable too.
 */
@Composable
fun PrimaryEntryRow(
    title: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    itemHeight: Dp = UniClawDesignSpec.Size.entryItemHeight,
    leading: @Composable () -> Unit,
    trailingContent: @Composable RowScope.() -> Unit = {},
) {
    Row(
        modifier = modifier
            .fillMaxWidth()
            .height(itemHeight)
            .background(UniClawPageStyle.cardBackground, RoundedCornerShape(20.dp))
            .border(0.5.dp, UniClawPageStyle.cardStroke, RoundedCornerShape(20.dp))
            .uniclawClickable(
                shape = RoundedCornerShape(20.dp),
                onClick = onClick,
            )
            .padding(horizontal = 18.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        leading()
        // Only the title has weight(1f), so the leading slot, the trailing content and the arrow
        // keep their natural widths. A long title is cut to one ellipsized line rather than
        // pushing the arrow out of the row.
        Text(
            text = title,
            color = UniClawDesignSpec.Colors.textPrimary,
            style = TextStyle(
                fontSize = 16.dpText,
                fontWeight = FontWeight.W400,
                platformStyle = PlatformTextStyle(includeFontPadding = false),
            ),
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            modifier = Modifier
                .weight(1f)
                .padding(start = 12.dp),
        )
        trailingContent()
        UniClawEntryTrailingArrow()
    }
}

/**
 * Draws no background or border, so it takes the look of its container. The value font size and
 * weight default to the label's, so passing only labelFontSize = 16.dpText also sets the value to
 * 16.
 */
@Composable
fun SecondaryEntryRow(
    label: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    danger: Boolean = false,
    value: String = "",
    valueColor: Color = UniClawDesignSpec.Colors.textPrimary,
    showArrow: Boolean = true,
    itemHeight: Dp = UniClawDesignSpec.Size.entryItemHeight,
    labelFontSize: TextUnit = 14.dpText,
    valueFontSize: TextUnit = labelFontSize,
    labelFontWeight: FontWeight = FontWeight.W500,
    valueFontWeight: FontWeight = labelFontWeight,
    trailingContent: @Composable RowScope.() -> Unit = {},
) {
    Row(
        modifier = modifier
            .fillMaxWidth()
            .height(itemHeight)
            .uniclawClickable(
                shape = RoundedCornerShape(16.dp),
                onClick = onClick,
            )
            .padding(horizontal = 16.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The label has no weight and no maxLines, so the Row measures it at full width before the
        // weighted value. A long label can therefore wrap and shrink the space left for the value.
        Text(
            text = label,
            color = when {
                danger -> UniClawDesignSpec.Colors.dangerActionText
                else -> UniClawDesignSpec.Colors.textPrimary
            },
            style = TextStyle(
                fontSize = labelFontSize,
                fontWeight = labelFontWeight,
                lineHeight = 22.dpText,
                platformStyle = PlatformTextStyle(includeFontPadding = false),
            ),
        )
        // isNotBlank treats a value such as "  " as absent, so it falls through to the spacer
        // branch.
        if (value.isNotBlank()) {
            Text(
                text = value,
                color = valueColor,
                textAlign = TextAlign.End,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                style = TextStyle(
                    fontSize = valueFontSize,
                    fontWeight = valueFontWeight,
                    lineHeight = 22.dpText,
                    platformStyle = PlatformTextStyle(includeFontPadding = false),
                ),
                modifier = Modifier
                    .weight(1f)
                    .padding(start = 16.dp),
            )
        } else {
            // The spacer takes the same weight the value would have taken. This keeps
            // trailingContent and the arrow right-aligned when no value is shown.
            Spacer(modifier = Modifier.weight(1f))
        }
        trailingContent()
        // When showArrow is false, the row ends at trailingContent. Otherwise the arrow is drawn
        // with a 4dp gap before it.
        if (showArrow) {
            UniClawEntryTrailingArrow(
                modifier = Modifier.padding(start = 4.dp),
            )
        }
    }
}
