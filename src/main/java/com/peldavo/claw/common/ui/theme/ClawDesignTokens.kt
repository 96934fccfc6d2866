package com.peldavo.claw.common.ui.theme

import androidx.compose.ui.graphics.Color

/**
 * 与 [UniClawDesignSpec.Colors] 对齐的快捷引用。
 */
object ClawDesignTokens {
    /**
     * Every alias reads the spec once when this object is first used, so changing a spec colour
     * changes every token that points at it.
     */
    val Primary = UniClawDesignSpec.Colors.brandGreen
    val PrimarySoft = UniClawDesignSpec.Colors.buttonBgSecondary
    /** 会话高亮底色；与 PrimarySoft 区分。 */
    val PrimarySoftDeep = UniClawDesignSpec.Colors.conversationHighlight
    val Background = UniClawPageStyle.PageBackground
    val Surface = UniClawDesignSpec.Colors.bgSurface
    val SurfaceSoft = UniClawDesignSpec.Colors.bgSecondary
    val Divider = UniClawDesignSpec.Colors.borderDefault
    /**
     * Divider and Border both resolve to borderDefault; pointing one elsewhere does not move the
     * other.
     */
    val Border = UniClawDesignSpec.Colors.borderDefault
    /**
     * Glass resolves to the card stroke colour, which is borderDefault as well, while GlassStrong
     * is the plain surface colour.
     */
    val Glass = UniClawPageStyle.CardStroke
    val GlassStrong = UniClawDesignSpec.Colors.bgSurface
    /**
     * Dark and TextPrimary are the same colour.
     */
    val Dark = UniClawDesignSpec.Colors.textPrimary
    val TextPrimary = UniClawDesignSpec.Colors.textPrimary
    val TextSecondary = UniClawDesignSpec.Colors.textSecondary
    val TextHint = UniClawDesignSpec.Colors.textPlaceholder
    val TextTitle = UniClawDesignSpec.Colors.textListTitle
    val TextBody = UniClawDesignSpec.Colors.textPreview
    val TextLink = UniClawDesignSpec.Colors.textLink
    val TabInactive = UniClawDesignSpec.Colors.textSecondary
    /**
     * AccentOrange and Offline are fixed literals, so spec colour changes never reach them.
     */
    val AccentOrange = Color(0xFFFF734D)
    val Danger = UniClawDesignSpec.Colors.danger
    val DangerSoft = UniClawDesignSpec.Colors.dangerSoft
    val DangerActionText = UniClawDesignSpec.Colors.dangerActionText
    val DangerEntryButtonBg = UniClawDesignSpec.Colors.dangerEntryButtonBg
    val DangerActionButtonBg = UniClawDesignSpec.Colors.dangerActionButtonBg
    val DangerActionButtonText = UniClawDesignSpec.Colors.dangerActionButtonText
    // 主按钮禁用底色与主按钮文字色。
    val ButtonBgPrimaryDisabled = UniClawDesignSpec.Colors.buttonBgPrimaryDisabled
    val ButtonTextOnPrimary = UniClawDesignSpec.Colors.buttonTextOnPrimary
    // 操作按钮阴影参数。
    val ActionButtonShadowElevation = UniClawDesignSpec.Effect.actionButtonShadowElevation
    val ActionButtonShadowColor = UniClawDesignSpec.Effect.actionButtonShadowColor
    val Success = UniClawDesignSpec.Colors.success
    val Warning = UniClawDesignSpec.Colors.warning
    val Offline = Color(0xFF64748B)
    val ChatUserBubble = UniClawDesignSpec.Colors.bubbleSelfBg
    val ChatLobsterBubble = UniClawDesignSpec.Colors.bubblePeerBg
    val ChatBubbleBorder = UniClawDesignSpec.Colors.borderDefault
    val ChatBackground = UniClawPageStyle.PageBackground
    val InputBackground = UniClawDesignSpec.Colors.bgSurface
    val NavInactive = UniClawDesignSpec.Colors.iconPrimary
}
