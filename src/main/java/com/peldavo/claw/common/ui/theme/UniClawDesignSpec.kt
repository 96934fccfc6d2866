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
    object Layout {
        /**
         * These are plain Ints, not dp, unlike the rest of this object.
         */
        const val CanvasWidth = 375
        const val CanvasHeight = 812

        val StatusBarHeight = 54.dp
        val HeaderHeight = 56.dp
        /**
         * Equals StatusBarHeight plus HeaderHeight: 54 + 56 = 110dp.
         */
        val ContentTop = 110.dp
        /**
         * This is 375 minus 20dp on each side. PageHorizontal is 16dp, which would leave 343dp
         * (see Size.ChatInputExpandedWidth).
         */
        val ContentWidth = 335.dp
    }

    object Spacing {
        val PageHorizontal = 16.dp
        val ListItemHorizontal = 16.dp
        val ListItemVertical = 16.dp
        val ConversationItemVertical = 12.dp
        val AvatarContentGap = 8.dp
        val ConversationAvatarContentGap = 12.dp
        val FormItem = 12.dp
        val FormGroup = 24.dp
        val EntryItemGap = 16.dp
        val BubblePadding = 12.dp
        val MessageGap = 16.dp
        val NavBottom = 24.dp
        val NavButtonPadding = 4.dp
        val TabInnerGap = 2.dp
        val OtpGap = 7.dp
        val AgreementGap = 10.dp
    }

    /**
     * Aliases below resolve to the value they name once, when the object initializes, so each must
     * stay below its target. Changing a base such as Gray0 moves every color that chains to it.
     * For example, DangerActionButtonText goes through DangerEntryButtonBg,
     * BottomTabBarBackground, FloatingNavBackground, White, ButtonIconPrimary, ButtonTextOnPrimary
     * and BgSurface to Gray0.
     */
    object Colors {
        val Gray0 = Color(0xFFFFFFFF)
        val Gray50 = Color(0xFFF8F8F8)
        val Gray100 = Color(0xFFF1F1F3)
        val Gray150 = Color(0xFFEEF0F3)
        val Gray200 = Color(0xFFE8E8EC)
        val Gray300 = Color(0xFFC0C0C8)
        val Gray500 = Color(0xFF9B9BA3)
        val Gray600 = Color(0xFF707075)
        val Gray800 = Color(0xFF2D2D2D)
        val Green50 = Color(0xFFD6F3C5)
        val Green500 = Color(0xFF6ECC54)
        val Green700 = Color(0xFF4AA713)
        val Pink400 = Color(0xFFF472A0)
        val Blue500 = Color(0xFF3AAFDA)
        val Red500 = Color(0xFFF64141)

        val BrandGreen = Green500
        val BrandPink = Pink400
        val BrandBlue = Blue500

        val TextPrimary = Gray800
        val TextSecondary = Gray500
        val TextPlaceholder = Gray300
        val TextOnBrand = Gray0
        val TextLink = BrandBlue
        val TextInk = Color(0xFF191919)
        val TextMuted = Color(0xFFADADAD)

        val BgCanvas = Gray50
        val BgSurface = Gray0
        val BgSecondary = Gray100
        /**
         * Alpha 0x08 is about 3% over a dark blue, so it only tints what lies beneath.
         */
        val BgHover = Color(0x080A1D43)
        /**
         * Black at alpha 0x99, or 60%. White60, White40 and White20 use alpha 0x99, 0x66 and 0x33
         * in the same way.
         */
        val ModalScrim = Color(0x99000000)

        val BorderDefault = Gray100
        val BorderStrong = Gray200

        val IconPrimary = Gray600
        val IconSecondary = TextSecondary
        val IconThird = TextPlaceholder

        val BubbleSelfBg = Green50
        val BubblePeerBg = Gray150
        val BubbleQuoteBg = Gray100

        val ButtonBgPrimary = BrandGreen
        /**
         * This is BrandGreen's RGB written out with alpha 0x99 (153/255, 60%). It does not follow
         * BrandGreen if that changes.
         */
        val ButtonBgPrimaryDisabled = Color(0x996ECC54)
        val ButtonBgSecondary = BgCanvas
        val ButtonTextPrimary = TextPrimary
        val ButtonTextOnPrimary = BgSurface
        val ButtonTextSecondary = IconSecondary
        val ButtonIconPrimary = ButtonTextOnPrimary
        val ButtonIconSecondary = ButtonTextSecondary

        val Dark = ButtonTextPrimary
        val White = ButtonIconPrimary
        val White60 = Color(0x99FFFFFF)
        val White40 = Color(0x66FFFFFF)
        val White20 = Color(0x33FFFFFF)
        val Blue = TextLink
        val Description = ButtonIconSecondary
        val Gray = IconThird
        val BgPage = ButtonBgSecondary
        val BodyDefault = Dark
        val TextListTitle = BodyDefault
        val TextPreview = Description
        val TextRead = TextPreview
        val ArtifactText = TextInk
        val ArtifactPlaceholder = TextMuted

        val ChatInputText = ArtifactText
        val ChatInputPlaceholder = ArtifactPlaceholder
        val ChatVoiceActive = Blue500
        val ChatVoiceCancel = Pink400
        val ChatMessageSelectionBg = BorderStrong
        val ConversationHighlight = BubbleQuoteBg

        val Stroke = ConversationHighlight
        val StrokeWeak = BgHover
        val StrokeStrong = ChatMessageSelectionBg
        val FloatingNavBackground = White
        val BottomTabBarBackground = FloatingNavBackground
        val BubbleUser = BubbleSelfBg
        val BubbleAi = BubblePeerBg
        val BubbleAiBorder = Stroke
        val TabActiveBackground = BubbleAiBorder
        val Success = Green700
        val Warning = Color(0xFFF59E0B)
        val Danger = Red500
        val DangerSoft = Color(0xFFFFECEC)
        val DangerActionText = Color(0xFFD94D80)
        val DangerEntryButtonBg = BottomTabBarBackground
        val DangerActionButtonBg = BrandPink
        val DangerActionButtonText = DangerEntryButtonBg
    }

    object Avatar {
        val Shrimp = Color(0xFFFF9494)
        val ShrimpAlt = Color(0xFF69D989)
        val Human = Color(0xFF0080FF)
        val HybridOff = Color(0xFFFFFFFF)
        val HybridOnStart = Color(0xFFFF8DAB)
        val HybridOnEnd = Color(0xFF7EA4FF)
        val MixedAStart = Color(0xFFB3F0FF)
        val MixedAEnd = Color(0xFFFFACA6)
        val MixedBStart = Color(0xFF61F1FF)
        val MixedBEnd = Color(0xFFFFA1FA)
        val FrameBackground = Color(0xFFFFFFFF)
        val ActionBackground = Color(0xFFF8F8F8)
        val FrameBorder = Color(0xFFFFFFFF)
        /**
         * Black at alpha 0x3D, about 24%.
         */
        val FrameShadow = Color(0x3D000000)
        val FrameBorderWidth = 3.dp
        val FrameShadowElevation = 14.dp
        val FrameProminentOutset = 8.dp

        /**
         * Two colors with no stops, so they are spread evenly from the top-left corner to the
         * bottom-right.
         */
        fun mixedABrush(): Brush = Brush.linearGradient(
            colors = listOf(MixedAStart, MixedAEnd),
        )

        /**
         * Stops run only to 0.7022, so the last ~30% of the gradient is solid HybridOnEnd. With no
         * start or end offsets, the gradient runs from the top-left corner to the bottom-right of
         * the drawn area. A new Brush is built on each call.
         */
        fun hybridOnBrush(): Brush = Brush.linearGradient(
            0f to HybridOnStart,
            0.7022f to HybridOnEnd,
        )
    }

    object Effect {
        val FloatingShadowYOffset = 8.dp
        val FloatingShadowBlur = 16.dp
        val FloatingShadowColor = Color(0x0D000000)
        val ChatBubbleShadowElevation = 2.dp
        val ChatBubbleShadowColor = Color(0x0A000000)
        val ActionButtonShadowElevation = 8.dp
        /**
         * This is brand green 0x6ECC54 at alpha 0x1A, about 10%. It is a literal, so it does not
         * track BrandGreen.
         */
        val ActionButtonShadowColor = Color(0x1A6ECC54)
        val FloatingBlur = 25.dp
        val BottomMaskBlur = 11.9.dp
    }

    object Radius {
        val Bubble = 12.dp
        val Otp = 12.dp
        /**
         * Exceeds half of the 48dp button heights (24dp), so the ends render fully rounded.
         */
        val Button = 33.dp
        val PrimaryButton = Button
        val ActionButton = 32.dp
        val Input = 16.dp
        val ChatInput = 24.dp
        val ChatInputMultiline = 20.dp
        val ButtonEmphasis = 99.dp
        val FloatingNav = 44.dp
        val TabActive = 32.dp
        val TabIndicator = 32.dp
        /**
         * 99dp is above half of every avatar size in Size. The largest is AvatarLarge at 120dp,
         * whose half is 60dp.
         */
        val CircleAvatar = 99.dp
        val Avatar = 99.dp
        val EditOverlay = 32.dp

        /**
         * Only top-end is tighter (8dp). Start and end swap under right-to-left layout, so the
         * sharp corner mirrors with it.
         */
        val UserBubble = RoundedCornerShape(
            topStart = 16.dp,
            topEnd = 8.dp,
            bottomEnd = 16.dp,
            bottomStart = 16.dp,
        )
        /**
         * Here the tighter corner is top-start (6dp), the opposite side from UserBubble.
         */
        val AiBubble = RoundedCornerShape(
            topStart = 6.dp,
            topEnd = 16.dp,
            bottomEnd = 16.dp,
            bottomStart = 16.dp,
        )
    }

    object Size {
        val Icon = 24.dp
        val ReadIcon = 16.dp
        val PrimaryButtonHeight = 48.dp
        val ActionButtonHeight = 48.dp
        val InputWidth = 327.dp
        val InputHeight = 48.dp
        /**
         * With six cells, 6 × 50dp plus five OtpGap gaps of 7dp gives 335dp, which equals
         * Layout.ContentWidth.
         */
        val OtpCellWidth = 50.dp
        val OtpCellHeight = 59.dp
        /**
         * 24dp Icon plus 16dp ListItemVertical above and below gives 56dp.
         */
        val EntryItemHeight = 56.dp
        /**
         * 44dp ConversationAvatar plus 12dp ConversationItemVertical above and below gives 68dp.
         */
        val ConversationItemHeight = 68.dp
        val ConversationAvatar = 44.dp
        val ChatAvatar = 36.dp
        val HeaderAvatar = 40.dp
        val AvatarLarge = 120.dp
        val ChatBubbleMaxWidth = 286.dp
        /**
         * 56dp TabItemHeight plus 4dp NavButtonPadding above and below gives 64dp.
         */
        val FloatingNavHeight = 64.dp
        val FloatingNavWidth = 335.dp
        /**
         * Same value as Spacing.NavBottom but declared separately, so changing one leaves the
         * other.
         */
        val FloatingNavBottom = 24.dp
        val TabItemHeight = 56.dp
        val ChatInputHeight = 48.dp
        val ChatInputTwoLineHeight = 68.dp
        val ChatInputThreeLineHeight = 94.dp
        val ChatInputExpandedKeyboardHeight = 432.dp
        val ChatInputExpandedCollapsedHeight = 721.dp
        val ChatInputExpandedWidth = 343.dp
        val ChatInputSendWidth = 52.dp
        val ChatInputSendHeight = 32.dp
        val ArtifactPickerSheetTopOffset = 81.dp
        val SelectionCheck = 24.dp
        val FloatingIconButton = 32.dp
        val EditOverlayButton = 32.dp
        val BackButtonSize = 40.dp
    }

    /**
     * Every style turns off includeFontPadding, so the rendered line box is set by lineHeight
     * alone. Dropping it from one style would make that text taller than its siblings at the same
     * lineHeight.
     */
    object Type {
        val H1 = TextStyle(
            color = Colors.TextPrimary,
            fontSize = 34.dpText,
            fontWeight = FontWeight.W600,
            letterSpacing = 0.dpText,
            lineHeight = 38.dpText,
            platformStyle = PlatformTextStyle(includeFontPadding = false),
        )
        val Subtitle = TextStyle(
            color = Colors.TextSecondary,
            fontSize = 14.dpText,
            fontWeight = FontWeight.W400,
            letterSpacing = 0.dpText,
            lineHeight = 22.dpText,
            platformStyle = PlatformTextStyle(includeFontPadding = false),
        )
        val Input = TextStyle(
            color = Colors.TextPrimary,
            fontSize = 16.dpText,
            fontWeight = FontWeight.W400,
            letterSpacing = 0.dpText,
            lineHeight = 24.dpText,
            platformStyle = PlatformTextStyle(includeFontPadding = false),
        )
        /**
         * Matches Input in everything but color, so the line box stays the same when typed text
         * replaces the placeholder.
         */
        val InputPlaceholder = TextStyle(
            color = Colors.TextPlaceholder,
            fontSize = 16.dpText,
            fontWeight = FontWeight.W400,
            letterSpacing = 0.dpText,
            lineHeight = 24.dpText,
            platformStyle = PlatformTextStyle(includeFontPadding = false),
        )
        val Otp = TextStyle(
            color = Colors.TextPrimary,
            fontSize = 24.dpText,
            fontWeight = FontWeight.W600,
            letterSpacing = 0.dpText,
            lineHeight = 32.dpText,
            platformStyle = PlatformTextStyle(includeFontPadding = false),
        )
        val HeaderTitle = TextStyle(
            color = Colors.TextPrimary,
            fontSize = 16.dpText,
            fontWeight = FontWeight.W500,
            letterSpacing = 0.dpText,
            lineHeight = 26.dpText,
            platformStyle = PlatformTextStyle(includeFontPadding = false),
        )
        val PrimaryButton = TextStyle(
            color = Colors.ButtonTextOnPrimary,
            fontSize = 16.dpText,
            fontWeight = FontWeight.W500,
            letterSpacing = 0.dpText,
            lineHeight = 24.dpText,
            platformStyle = PlatformTextStyle(includeFontPadding = false),
        )
        val ActionButton = TextStyle(
            color = Colors.ButtonTextOnPrimary,
            fontSize = 16.dpText,
            fontWeight = FontWeight.W500,
            letterSpacing = 0.dpText,
            lineHeight = 24.dpText,
            platformStyle = PlatformTextStyle(includeFontPadding = false),
        )
        val NavActive = TextStyle(
            color = Colors.TextPrimary,
            fontSize = 12.dpText,
            fontWeight = FontWeight.W500,
            letterSpacing = 0.dpText,
            lineHeight = 14.dpText,
            platformStyle = PlatformTextStyle(includeFontPadding = false),
        )
        val NavInactive = TextStyle(
            color = Colors.TextSecondary,
            fontSize = 12.dpText,
            fontWeight = FontWeight.W400,
            letterSpacing = 0.dpText,
            lineHeight = 14.dpText,
            platformStyle = PlatformTextStyle(includeFontPadding = false),
        )
        val ListTitle = TextStyle(
            color = Colors.TextPrimary,
            fontSize = 16.dpText,
            fontWeight = FontWeight.W500,
            letterSpacing = 0.dpText,
            lineHeight = 24.dpText,
            platformStyle = PlatformTextStyle(includeFontPadding = false),
        )
        val ListPreview = TextStyle(
            color = Colors.TextSecondary,
            fontSize = 14.dpText,
            fontWeight = FontWeight.W400,
            letterSpacing = 0.dpText,
            lineHeight = 22.dpText,
            platformStyle = PlatformTextStyle(includeFontPadding = false),
        )
        val Meta = TextStyle(
            color = Colors.TextSecondary,
            fontSize = 12.dpText,
            fontWeight = FontWeight.W400,
            letterSpacing = 0.dpText,
            lineHeight = 14.dpText,
            platformStyle = PlatformTextStyle(includeFontPadding = false),
        )
        val Read = TextStyle(
            color = Colors.TextRead,
            fontSize = 12.dpText,
            fontWeight = FontWeight.W500,
            letterSpacing = 0.dpText,
            lineHeight = 14.dpText,
            platformStyle = PlatformTextStyle(includeFontPadding = false),
        )
        /**
         * The only style with nonzero letter spacing.
         */
        val Bubble = TextStyle(
            color = Colors.TextPrimary,
            fontSize = 16.dpText,
            fontWeight = FontWeight.W400,
            letterSpacing = 0.5.dpText,
            lineHeight = 24.dpText,
            platformStyle = PlatformTextStyle(includeFontPadding = false),
        )
        val ChatInput = TextStyle(
            color = Colors.ChatInputText,
            fontSize = 16.dpText,
            fontWeight = FontWeight.W400,
            letterSpacing = 0.dpText,
            lineHeight = 24.dpText,
            platformStyle = PlatformTextStyle(includeFontPadding = false),
        )
        /**
         * Smaller than ChatInput (14/22 against 16/24), so the field's line box changes once text
         * is entered.
         */
        val ChatInputPlaceholder = TextStyle(
            color = Colors.ChatInputPlaceholder,
            fontSize = 14.dpText,
            fontWeight = FontWeight.W400,
            letterSpacing = 0.dpText,
            lineHeight = 22.dpText,
            platformStyle = PlatformTextStyle(includeFontPadding = false),
        )
        val ChatInputSend = TextStyle(
            color = Colors.TextOnBrand,
            fontSize = 14.dpText,
            fontWeight = FontWeight.W400,
            letterSpacing = 0.dpText,
            lineHeight = 22.dpText,
            platformStyle = PlatformTextStyle(includeFontPadding = false),
        )
        /**
         * With no lineHeight, the line height comes from the font or any style merged over this
         * one.
         */
        val Logo = TextStyle(
            color = Colors.TextPrimary,
            fontSize = 20.dpText,
            fontWeight = FontWeight.W700,
            letterSpacing = 0.dpText,
            lineHeight = TextUnit.Unspecified,
            platformStyle = PlatformTextStyle(includeFontPadding = false),
        )
    }
}
