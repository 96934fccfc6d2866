/*
 * The app's one-line button family; every button here is built on UniClawActionButtonSurface. The
 * surface chooses the fill and content colours from enabled, adds a shadow, border and leading
 * icon only when asked, and passes enabled on to uniclawClickable. The wrappers pass different
 * colours, shapes, shadows and heights and add no logic of their own. UniClawActionButton adds a
 * shadow only while enabled, UniClawPrimaryButton changes only the radius, the danger action
 * button swaps the colours, and the danger entry button adds a hairline border at entry-item
 * height.
 */
package com.peldavo.claw.common.ui

import androidx.annotation.DrawableRes
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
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
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.peldavo.claw.common.ui.theme.ClawDesignTokens
import com.peldavo.claw.common.ui.theme.UniClawDesignSpec
import com.peldavo.claw.common.ui.theme.UniClawPageStyle
import com.peldavo.claw.common.ui.theme.uniclawClickable

/**
 * The shared 48dp one-line button body: fill, optional border and shadow, optional leading icon.
 * It fills the width the caller's modifier leaves it.
 */
@Composable
fun UniClawActionButtonSurface(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    containerColor: Color = UniClawDesignSpec.Colors.buttonBgPrimary,
    disabledContainerColor: Color = ClawDesignTokens.buttonBgPrimaryDisabled,
    textColor: Color = ClawDesignTokens.buttonTextOnPrimary,
    disabledTextColor: Color = textColor,
    borderColor: Color = containerColor,
    borderWidth: Dp = 0.dp,
    shadowColor: Color? = null,
    shape: Shape = RoundedCornerShape(UniClawDesignSpec.Radius.actionButton),
    @DrawableRes iconRes: Int? = null,
    iconSize: Dp = 20.dp,
) {
    // One colour serves both the icon tint and the text. disabledTextColor defaults to textColor,
    // so unless a caller overrides it, disabling changes only the fill.
    val contentColor = if (enabled) textColor else disabledTextColor
    // The caller's modifier comes first, so its size constraints win. A caller's width(...) is
    // then filled by fillMaxWidth, and a caller's height(...) overrides the spec height, as
    // UniClawDangerEntryButton relies on. The shadow is drawn before the fill and the border after
    // it. A border is drawn only when borderWidth is above 0dp, and the default of 0dp means none.
    // The clickable comes before the 16dp padding, so the padding area also takes taps.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .height(UniClawDesignSpec.Size.actionButtonHeight)
            .then(
                if (shadowColor == null) Modifier else Modifier.shadow(
                    elevation = ClawDesignTokens.actionButtonShadowElevation,
                    shape = shape,
                    ambientColor = shadowColor,
                    spotColor = shadowColor,
                ),
            )
            .background(if (enabled) containerColor else disabledContainerColor, shape)
            .then(if (borderWidth > 0.dp) Modifier.border(borderWidth, borderColor, shape) else Modifier)
            .uniclawClickable(enabled = enabled, shape = shape, onClick = onClick)
            .padding(horizontal = 16.dp),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The 6dp end padding is the gap between the icon and the text.
        if (iconRes != null) {
            Icon(
                painter = painterResource(iconRes),
                contentDescription = null,
                tint = contentColor,
                modifier = Modifier.padding(end = 6.dp).size(iconSize),
            )
        }
        // Text that does not fit on one line is cut with an ellipsis.
        Text(
            text = text,
            style = UniClawDesignSpec.Type.actionButton.copy(color = contentColor),
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
    }
}

/** The green call-to-action button; its shadow shows only while it is enabled. */
@Composable
fun UniClawActionButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    @DrawableRes iconRes: Int? = null,
    iconSize: Dp = 20.dp,
    shape: Shape = RoundedCornerShape(UniClawDesignSpec.Radius.actionButton),
) {
    // takeIf yields null when the button is disabled, so the surface draws no shadow then.
    UniClawActionButtonSurface(
        text = text,
        onClick = onClick,
        modifier = modifier,
        enabled = enabled,
        shadowColor = ClawDesignTokens.actionButtonShadowColor.takeIf { enabled },
        shape = shape,
        iconRes = iconRes,
        iconSize = iconSize,
    )
}

/** The flat green form button (primary button radius, no shadow). */
@Composable
fun UniClawPrimaryButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
) {
    // Only the shape differs from the surface defaults: there is no shadow, and the colours are
    // the defaults.
    UniClawActionButtonSurface(
        text = text,
        onClick = onClick,
        modifier = modifier,
        enabled = enabled,
        shape = RoundedCornerShape(UniClawDesignSpec.Radius.primaryButton),
    )
}

/** The pink button of an irreversible step; disabled it fades like the green one. */
@Composable
fun UniClawDangerActionButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
) {
    // The disabled fill is the same colour at 60% alpha. The text colour does not change, because
    // disabledTextColor falls back to textColor.
    UniClawActionButtonSurface(
        text = text,
        onClick = onClick,
        modifier = modifier,
        enabled = enabled,
        containerColor = ClawDesignTokens.dangerActionButtonBg,
        disabledContainerColor = ClawDesignTokens.dangerActionButtonBg.copy(alpha = 0.6f),
        textColor = ClawDesignTokens.dangerActionButtonText,
    )
}

/** A white entry-height card with the danger text colour, e.g. log out or delete friend. */
@Composable
fun UniClawDangerEntryButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // modifier.height comes first, so it overrides the surface's spec height. This button is
    // always enabled, because the enabled default stays in place.
    UniClawActionButtonSurface(
        text = text,
        onClick = onClick,
        modifier = modifier.height(UniClawDesignSpec.Size.entryItemHeight),
        containerColor = ClawDesignTokens.dangerEntryButtonBg,
        textColor = ClawDesignTokens.dangerActionText,
        borderColor = UniClawPageStyle.cardStroke,
        borderWidth = UniClawPageStyle.hairlineThickness,
        shape = UniClawPageStyle.defaultCardShape,
    )
}
