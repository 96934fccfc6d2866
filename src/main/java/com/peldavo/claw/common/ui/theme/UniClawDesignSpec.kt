/*
 * Holds the app's fixed visual constants for Jetpack Compose in nested objects: layout metrics,
 * spacing, colors, avatar colors and gradients, shadow and blur effects, corner radii, component
 * sizes and text styles. Nothing here has state or behavior beyond building values. Colors starts
 * with a raw palette, and later names are aliases that chain back to it. Type reads from Colors,
 * so a palette change reaches the text styles. Each nested object starts up on first access, so
 * this cross-object reference is resolved on demand.
 */
package com.peldavo.claw.common.ui.theme

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.PlatformTextStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp

internal object UniClawDesignSpec {
    /**
     * The two canvas values are plain Int constants, not Dp, so a caller that needs Dp has to
     * convert them. The Dp values are consistent with each other: contentTop 110dp equals
     * statusBarHeight 54dp plus headerHeight 56dp.
     */
    object Layout {
        const val canvasWidth = 375
        const val canvasHeight = 812

        val statusBarHeight = 54.dp
        val headerHeight = 56.dp
        val contentTop = 110.dp
        /**
         * 335dp leaves 20dp on each side of the 375-wide canvas, wider than
         * Spacing.pageHorizontal's 16dp; Size.floatingNavWidth uses the same 335dp.
         */
        val contentWidth = 335.dp
    }

    object Spacing {
        val pageHorizontal = 16.dp
        val listItemHorizontal = 16.dp
        val listItemVertical = 16.dp
        val conversationItemVertical = 12.dp
        val avatarContentGap = 8.dp
        val conversationAvatarContentGap = 12.dp
        val formItem = 12.dp
        val formGroup = 24.dp
        val entryItemGap = 16.dp
        val bubblePadding = 12.dp
        val messageGap = 16.dp
        val navBottom = 24.dp
        val navButtonPadding = 4.dp
        val tabInnerGap = 2.dp
        val otpGap = 7.dp
        val agreementGap = 10.dp
    }

    /**
     * Color(Long) takes 0xAARRGGBB, so the first byte is alpha. Semantic names below are aliases
     * assigned from earlier vals. Object properties start up from top to bottom, so an alias must
     * stay below its target; if moved above, it would read the field before it is set rather than
     * the intended color.
     */
    object Colors {
        val gray0 = Color(0xFFFFFFFF)
        val gray50 = Color(0xFFF8F8F8)
        val gray100 = Color(0xFFF1F1F3)
        val gray150 = Color(0xFFEEF0F3)
        val gray200 = Color(0xFFE8E8EC)
        val gray300 = Color(0xFFC0C0C8)
        val gray500 = Color(0xFF9B9BA3)
        val gray600 = Color(0xFF707075)
        val gray800 = Color(0xFF2D2D2D)
        val green50 = Color(0xFFD6F3C5)
        val green500 = Color(0xFF6ECC54)
        val green700 = Color(0xFF4AA713)
        val pink400 = Color(0xFFF472A0)
        val blue500 = Color(0xFF3AAFDA)
        val red500 = Color(0xFFF64141)

        val brandGreen = green500
        val brandPink = pink400
        val brandBlue = blue500

        val textPrimary = gray800
        val textSecondary = gray500
        val textPlaceholder = gray300
        val textOnBrand = gray0
        val textLink = brandBlue
        val textInk = Color(0xFF191919)
        val textMuted = Color(0xFFADADAD)

        val bgCanvas = gray50
        val bgSurface = gray0
        val bgSecondary = gray100
        /**
         * An alpha byte of 0x08 makes this a faint dark tint rather than a solid color; strokeWeak
         * reuses it.
         */
        val bgHover = Color(0x080A1D43)
        val modalScrim = Color(0x99000000)

        val borderDefault = gray100
        val borderStrong = gray200

        val iconPrimary = gray600
        val iconSecondary = textSecondary
        val iconThird = textPlaceholder

        val bubbleSelfBg = green50
        val bubblePeerBg = gray150
        val bubbleQuoteBg = gray100

        val buttonBgPrimary = brandGreen
        /**
         * Same RGB as green500 (6ECC54) with alpha 0x99, about 60% opacity, so the disabled button
         * reads as a faded brandGreen.
         */
        val buttonBgPrimaryDisabled = Color(0x996ECC54)
        val buttonBgSecondary = bgCanvas
        val buttonTextPrimary = textPrimary
        val buttonTextOnPrimary = bgSurface
        val buttonTextSecondary = iconSecondary
        val buttonIconPrimary = buttonTextOnPrimary
        val buttonIconSecondary = buttonTextSecondary

        /**
         * The names from here on are mostly aliases of aliases. For example, dark resolves through
         * buttonTextPrimary and textPrimary to gray800. Changing a palette entry shifts every name
         * that resolves to it.
         */
        val dark = buttonTextPrimary
        val white = buttonIconPrimary
        val white60 = Color(0x99FFFFFF)
        val white40 = Color(0x66FFFFFF)
        val white20 = Color(0x33FFFFFF)
        val blue = textLink
        /**
         * The chain runs description → buttonIconSecondary → buttonTextSecondary → iconSecondary →
         * textSecondary → gray500, so textPreview and textRead end up gray500 too.
         */
        val description = buttonIconSecondary
        val gray = iconThird
        val bgPage = buttonBgSecondary
        val bodyDefault = dark
        val textListTitle = bodyDefault
        val textPreview = description
        val textRead = textPreview
        val artifactText = textInk
        val artifactPlaceholder = textMuted

        val chatInputText = artifactText
        val chatInputPlaceholder = artifactPlaceholder
        val chatVoiceActive = blue500
        val chatVoiceCancel = pink400
        val chatMessageSelectionBg = borderStrong
        val conversationHighlight = bubbleQuoteBg

        /**
         * The stroke chain feeds tabActiveBackground: tabActiveBackground → bubbleAiBorder →
         * stroke → conversationHighlight → bubbleQuoteBg → gray100.
         */
        val stroke = conversationHighlight
        val strokeWeak = bgHover
        val strokeStrong = chatMessageSelectionBg
        val floatingNavBackground = white
        val bottomTabBarBackground = floatingNavBackground
        val bubbleUser = bubbleSelfBg
        val bubbleAi = bubblePeerBg
        val bubbleAiBorder = stroke
        val tabActiveBackground = bubbleAiBorder
        val success = green700
        val warning = Color(0xFFF59E0B)
        val danger = red500
        val dangerSoft = Color(0xFFFFECEC)
        val dangerActionText = Color(0xFFD94D80)
        /**
         * dangerEntryButtonBg and dangerActionButtonText both resolve through
         * bottomTabBarBackground, floatingNavBackground, white, buttonIconPrimary,
         * buttonTextOnPrimary and bgSurface to gray0 (opaque white). Changing any link recolors
         * both.
         */
        val dangerEntryButtonBg = bottomTabBarBackground
        val dangerActionButtonBg = brandPink
        val dangerActionButtonText = dangerEntryButtonBg
    }

    /**
     * Avatar colors are kept apart from Colors. Frame border width, shadow elevation and outset
     * sit with them as Dp values.
     */
    object Avatar {
        val shrimp = Color(0xFFFF9494)
        val shrimpAlt = Color(0xFF69D989)
        val human = Color(0xFF0080FF)
        val hybridOff = Color(0xFFFFFFFF)
        val hybridOnStart = Color(0xFFFF8DAB)
        val hybridOnEnd = Color(0xFF7EA4FF)
        val mixedAStart = Color(0xFFB3F0FF)
        val mixedAEnd = Color(0xFFFFACA6)
        val mixedBStart = Color(0xFF61F1FF)
        val mixedBEnd = Color(0xFFFFA1FA)
        val frameBackground = Color(0xFFFFFFFF)
        val actionBackground = Color(0xFFF8F8F8)
        val frameBorder = Color(0xFFFFFFFF)
        val frameShadow = Color(0x3D000000)
        val frameBorderWidth = 3.dp
        val frameShadowElevation = 14.dp
        val frameProminentOutset = 8.dp

        /**
         * Builds a new Brush on each call. With no start or end offset given, Compose's
         * linearGradient runs from the top-left corner toward the bottom-right of the area it
         * fills, with the two colors spaced evenly.
         */
        fun mixedABrush(): Brush = Brush.linearGradient(
            colors = listOf(mixedAStart, mixedAEnd),
        )

        /**
         * The stops are explicit here. The gradient blends from hybridOnStart at 0 to hybridOnEnd
         * at 0.7022, and past that stop the end color is held to the far edge of the area.
         */
        fun hybridOnBrush(): Brush = Brush.linearGradient(
            0f to hybridOnStart,
            0.7022f to hybridOnEnd,
        )
    }

    /**
     * Shadow colors carry their opacity in the alpha byte. For example, 0x0D is about 5% black,
     * and actionButtonShadowColor pairs green500's RGB with 0x1A, about 10%.
     */
    object Effect {
        val floatingShadowYOffset = 8.dp
        val floatingShadowBlur = 16.dp
        val floatingShadowColor = Color(0x0D000000)
        val chatBubbleShadowElevation = 2.dp
        val chatBubbleShadowColor = Color(0x0A000000)
        val actionButtonShadowElevation = 8.dp
        val actionButtonShadowColor = Color(0x1A6ECC54)
        val floatingBlur = 25.dp
        val bottomMaskBlur = 11.9.dp
    }

    /**
     * These are Dp radii, not shapes, except userBubble and aiBubble. RoundedCornerShape clamps a
     * corner to half the shorter side. So 99dp gives full rounding to any shape up to 198dp tall,
     * including the 120dp avatarLarge.
     */
    object Radius {
        val bubble = 12.dp
        val otp = 12.dp
        val button = 33.dp
        val primaryButton = button
        val actionButton = 32.dp
        val input = 16.dp
        val chatInput = 24.dp
        val chatInputMultiline = 20.dp
        val buttonEmphasis = 99.dp
        val floatingNav = 44.dp
        val tabActive = 32.dp
        val tabIndicator = 32.dp
        val circleAvatar = 99.dp
        val avatar = 99.dp
        val editOverlay = 32.dp

        /**
         * The top-end corner is cut to 8dp while the others are 16dp. Start and end follow layout
         * direction, so in right-to-left layouts the tight corner moves to the top-left.
         */
        val userBubble = RoundedCornerShape(
            topStart = 16.dp,
            topEnd = 8.dp,
            bottomEnd = 16.dp,
            bottomStart = 16.dp,
        )
        /**
         * Mirrors userBubble: the tight corner (6dp) is top-start, pointing toward the opposite
         * side from the user bubble.
         */
        val aiBubble = RoundedCornerShape(
            topStart = 6.dp,
            topEnd = 16.dp,
            bottomEnd = 16.dp,
            bottomStart = 16.dp,
        )
    }

    /**
     * The chat input grows in fixed steps: 48dp for one line, 68dp for two and 94dp for three. The
     * expanded values are separate heights for the keyboard-open and collapsed states.
     */
    object Size {
        val icon = 24.dp
        val readIcon = 16.dp
        val primaryButtonHeight = 48.dp
        val actionButtonHeight = 48.dp
        /**
         * 327dp is the 375 canvas minus 24dp on each side, narrower than contentWidth's 335dp.
         */
        val inputWidth = 327.dp
        val inputHeight = 48.dp
        val otpCellWidth = 50.dp
        val otpCellHeight = 59.dp
        val entryItemHeight = 56.dp
        val conversationItemHeight = 68.dp
        val conversationAvatar = 44.dp
        val chatAvatar = 36.dp
        val headerAvatar = 40.dp
        val avatarLarge = 120.dp
        val chatBubbleMaxWidth = 286.dp
        val floatingNavHeight = 64.dp
        val floatingNavWidth = 335.dp
        val floatingNavBottom = 24.dp
        val tabItemHeight = 56.dp
        val chatInputHeight = 48.dp
        val chatInputTwoLineHeight = 68.dp
        val chatInputThreeLineHeight = 94.dp
        val chatInputExpandedKeyboardHeight = 432.dp
        val chatInputExpandedCollapsedHeight = 721.dp
        val chatInputExpandedWidth = 343.dp
        val chatInputSendWidth = 52.dp
        val chatInputSendHeight = 32.dp
        val artifactPickerSheetTopOffset = 81.dp
        val selectionCheck = 24.dp
        val floatingIconButton = 32.dp
        val editOverlayButton = 32.dp
        val backButtonSize = 40.dp
    }

    /**
     * Every style sets color, size, weight, letter spacing and line height, with
     * includeFontPadding off. On Android that drops the extra font padding above and below the
     * text, so lineHeight alone sets the line box. Sizes are written with the dpText extension.
     */
    object Type {
        /**
         * 34 size on a 38 line height leaves only 4 units of leading, tighter than the body
         * styles, which have 8 on 16.
         */
        val h1 = TextStyle(
            color = Colors.textPrimary,
            fontSize = 34.dpText,
            fontWeight = FontWeight.W600,
            letterSpacing = 0.dpText,
            lineHeight = 38.dpText,
            platformStyle = PlatformTextStyle(includeFontPadding = false),
        )
        val subtitle = TextStyle(
            color = Colors.textSecondary,
            fontSize = 14.dpText,
            fontWeight = FontWeight.W400,
            letterSpacing = 0.dpText,
            lineHeight = 22.dpText,
            platformStyle = PlatformTextStyle(includeFontPadding = false),
        )
        val input = TextStyle(
            color = Colors.textPrimary,
            fontSize = 16.dpText,
            fontWeight = FontWeight.W400,
            letterSpacing = 0.dpText,
            lineHeight = 24.dpText,
            platformStyle = PlatformTextStyle(includeFontPadding = false),
        )
        /**
         * Differs from input only in color, so swapping between the two does not shift the text's
         * size or line height.
         */
        val inputPlaceholder = TextStyle(
            color = Colors.textPlaceholder,
            fontSize = 16.dpText,
            fontWeight = FontWeight.W400,
            letterSpacing = 0.dpText,
            lineHeight = 24.dpText,
            platformStyle = PlatformTextStyle(includeFontPadding = false),
        )
        val otp = TextStyle(
            color = Colors.textPrimary,
            fontSize = 24.dpText,
            fontWeight = FontWeight.W600,
            letterSpacing = 0.dpText,
            lineHeight = 32.dpText,
            platformStyle = PlatformTextStyle(includeFontPadding = false),
        )
        val headerTitle = TextStyle(
            color = Colors.textPrimary,
            fontSize = 16.dpText,
            fontWeight = FontWeight.W500,
            letterSpacing = 0.dpText,
            lineHeight = 26.dpText,
            platformStyle = PlatformTextStyle(includeFontPadding = false),
        )
        /**
         * primaryButton and actionButton are identical. Each has its own name, so one can change
         * without touching the other.
         */
        val primaryButton = TextStyle(
            color = Colors.buttonTextOnPrimary,
            fontSize = 16.dpText,
            fontWeight = FontWeight.W500,
            letterSpacing = 0.dpText,
            lineHeight = 24.dpText,
            platformStyle = PlatformTextStyle(includeFontPadding = false),
        )
        val actionButton = TextStyle(
            color = Colors.buttonTextOnPrimary,
            fontSize = 16.dpText,
            fontWeight = FontWeight.W500,
            letterSpacing = 0.dpText,
            lineHeight = 24.dpText,
            platformStyle = PlatformTextStyle(includeFontPadding = false),
        )
        /**
         * navActive and navInactive differ in color and weight (W500 vs W400) but keep the same
         * size and line height, so switching tabs does not move the label.
         */
        val navActive = TextStyle(
            color = Colors.textPrimary,
            fontSize = 12.dpText,
            fontWeight = FontWeight.W500,
            letterSpacing = 0.dpText,
            lineHeight = 14.dpText,
            platformStyle = PlatformTextStyle(includeFontPadding = false),
        )
        val navInactive = TextStyle(
            color = Colors.textSecondary,
            fontSize = 12.dpText,
            fontWeight = FontWeight.W400,
            letterSpacing = 0.dpText,
            lineHeight = 14.dpText,
            platformStyle = PlatformTextStyle(includeFontPadding = false),
        )
        val listTitle = TextStyle(
            color = Colors.textPrimary,
            fontSize = 16.dpText,
            fontWeight = FontWeight.W500,
            letterSpacing = 0.dpText,
            lineHeight = 24.dpText,
            platformStyle = PlatformTextStyle(includeFontPadding = false),
        )
        val listPreview = TextStyle(
            color = Colors.textSecondary,
            fontSize = 14.dpText,
            fontWeight = FontWeight.W400,
            letterSpacing = 0.dpText,
            lineHeight = 22.dpText,
            platformStyle = PlatformTextStyle(includeFontPadding = false),
        )
        val meta = TextStyle(
            color = Colors.textSecondary,
            fontSize = 12.dpText,
            fontWeight = FontWeight.W400,
            letterSpacing = 0.dpText,
            lineHeight = 14.dpText,
            platformStyle = PlatformTextStyle(includeFontPadding = false),
        )
        val read = TextStyle(
            color = Colors.textRead,
            fontSize = 12.dpText,
            fontWeight = FontWeight.W500,
            letterSpacing = 0.dpText,
            lineHeight = 14.dpText,
            platformStyle = PlatformTextStyle(includeFontPadding = false),
        )
        /**
         * The only style with nonzero letter spacing (0.5), spreading message text slightly more
         * than other 16-size styles.
         */
        val bubble = TextStyle(
            color = Colors.textPrimary,
            fontSize = 16.dpText,
            fontWeight = FontWeight.W400,
            letterSpacing = 0.5.dpText,
            lineHeight = 24.dpText,
            platformStyle = PlatformTextStyle(includeFontPadding = false),
        )
        val chatInput = TextStyle(
            color = Colors.chatInputText,
            fontSize = 16.dpText,
            fontWeight = FontWeight.W400,
            letterSpacing = 0.dpText,
            lineHeight = 24.dpText,
            platformStyle = PlatformTextStyle(includeFontPadding = false),
        )
        /**
         * The placeholder is smaller than typed text (14 on 22 vs 16 on 24), so the field's text
         * box changes height when the first character is entered.
         */
        val chatInputPlaceholder = TextStyle(
            color = Colors.chatInputPlaceholder,
            fontSize = 14.dpText,
            fontWeight = FontWeight.W400,
            letterSpacing = 0.dpText,
            lineHeight = 22.dpText,
            platformStyle = PlatformTextStyle(includeFontPadding = false),
        )
        val chatInputSend = TextStyle(
            color = Colors.textOnBrand,
            fontSize = 14.dpText,
            fontWeight = FontWeight.W400,
            letterSpacing = 0.dpText,
            lineHeight = 22.dpText,
            platformStyle = PlatformTextStyle(includeFontPadding = false),
        )
        /**
         * The only style without a line height: TextUnit.Unspecified leaves it to the font's own
         * metrics or a style merged over it.
         */
        val logo = TextStyle(
            color = Colors.textPrimary,
            fontSize = 20.dpText,
            fontWeight = FontWeight.W700,
            letterSpacing = 0.dpText,
            lineHeight = TextUnit.Unspecified,
            platformStyle = PlatformTextStyle(includeFontPadding = false),
        )
    }
}
