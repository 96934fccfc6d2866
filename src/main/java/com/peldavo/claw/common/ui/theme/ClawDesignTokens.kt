/*
 * Gives flat, role-named color and shadow values read straight from UniClawDesignSpec and
 * UniClawPageStyle, so screens can pick a token without knowing how the spec is grouped. Many
 * tokens resolve to the same source. borderDefault backs divider, border, glass and
 * chatBubbleBorder. bgSurface backs surface, glassStrong and inputBackground. pageBackground backs
 * background and chatBackground. Each value is read once, when the object is first initialized.
 */
package com.peldavo.claw.common.ui.theme

import androidx.compose.ui.graphics.Color

/**
 * 与 [UniClawDesignSpec.Colors] 对齐的快捷引用。
 */
object ClawDesignTokens {
    val primary = UniClawDesignSpec.Colors.brandGreen
    val primarySoft = UniClawDesignSpec.Colors.buttonBgSecondary
    /** 会话高亮底色；与 PrimarySoft 区分。 */
    val primarySoftDeep = UniClawDesignSpec.Colors.conversationHighlight
    val background = UniClawPageStyle.pageBackground
    val surface = UniClawDesignSpec.Colors.bgSurface
    val surfaceSoft = UniClawDesignSpec.Colors.bgSecondary
    val divider = UniClawDesignSpec.Colors.borderDefault
    val border = UniClawDesignSpec.Colors.borderDefault
    val glass = UniClawPageStyle.cardStroke
    val glassStrong = UniClawDesignSpec.Colors.bgSurface
    /**
     * Same source as textPrimary; both names resolve to one color, so changing the spec moves
     * both.
     */
    val dark = UniClawDesignSpec.Colors.textPrimary
    val textPrimary = UniClawDesignSpec.Colors.textPrimary
    val textSecondary = UniClawDesignSpec.Colors.textSecondary
    val textHint = UniClawDesignSpec.Colors.textPlaceholder
    val textTitle = UniClawDesignSpec.Colors.textListTitle
    val textBody = UniClawDesignSpec.Colors.textPreview
    val textLink = UniClawDesignSpec.Colors.textLink
    val tabInactive = UniClawDesignSpec.Colors.textSecondary
    /**
     * A literal ARGB color, not taken from the spec, so changes to the spec's palette do not reach
     * it; offline below is the other such literal.
     */
    val accentOrange = Color(0xFFFF734D)
    val danger = UniClawDesignSpec.Colors.danger
    val dangerSoft = UniClawDesignSpec.Colors.dangerSoft
    val dangerActionText = UniClawDesignSpec.Colors.dangerActionText
    val dangerEntryButtonBg = UniClawDesignSpec.Colors.dangerEntryButtonBg
    val dangerActionButtonBg = UniClawDesignSpec.Colors.dangerActionButtonBg
    val dangerActionButtonText = UniClawDesignSpec.Colors.dangerActionButtonText
    // 主按钮禁用底色与主按钮文字色。
    val buttonBgPrimaryDisabled = UniClawDesignSpec.Colors.buttonBgPrimaryDisabled
    val buttonTextOnPrimary = UniClawDesignSpec.Colors.buttonTextOnPrimary
    // 操作按钮阴影参数。
    val actionButtonShadowElevation = UniClawDesignSpec.Effect.actionButtonShadowElevation
    val actionButtonShadowColor = UniClawDesignSpec.Effect.actionButtonShadowColor
    val success = UniClawDesignSpec.Colors.success
    val warning = UniClawDesignSpec.Colors.warning
    val offline = Color(0xFF64748B)
    val chatUserBubble = UniClawDesignSpec.Colors.bubbleSelfBg
    val chatLobsterBubble = UniClawDesignSpec.Colors.bubblePeerBg
    val chatBubbleBorder = UniClawDesignSpec.Colors.borderDefault
    val chatBackground = UniClawPageStyle.pageBackground
    val inputBackground = UniClawDesignSpec.Colors.bgSurface
    /**
     * Unlike tabInactive, which uses a text color, inactive navigation takes the spec's icon
     * color.
     */
    val navInactive = UniClawDesignSpec.Colors.iconPrimary
}
