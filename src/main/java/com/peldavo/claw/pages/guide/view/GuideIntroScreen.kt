/*
 * Renders the guide's introduction page as one full-height Compose column: a transparent top bar
 * with a back action, a centered title and subtitle, a bordered card showing the assistant's
 * avatar, name and description, and a bottom button that moves forward. The assistant name comes
 * from AuthState, with a string resource as fallback, and the avatar address comes from the view
 * model. Both are read once per composition and shared by the avatar and the name text. All
 * navigation goes through RouterManager: back from the top bar, and forward to the scene page.
 */
package com.peldavo.claw.pages.guide.view

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.PlatformTextStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.peldavo.claw.R
import com.peldavo.claw.common.router.RouterManager
import com.peldavo.claw.common.ui.AvatarRole
import com.peldavo.claw.common.ui.AvatarView
import com.peldavo.claw.common.ui.GroupStylePageTopBar
import com.peldavo.claw.common.ui.UniClawActionButton
import com.peldavo.claw.common.ui.theme.UniClawPageStyle
import com.peldavo.claw.common.ui.theme.dpText
import com.peldavo.claw.common.ui.theme.pageHorizontalPadding
import com.peldavo.claw.features.auth.AuthState
import com.peldavo.claw.pages.guide.viewmodel.GuideIntroViewModel

/**
 * The view model defaults to viewModel(), so the screen needs no arguments, but a caller can still
 * pass its own instance.
 */
@Composable
fun GuideIntroScreen(
    model: GuideIntroViewModel = viewModel(),
) {
    // ifBlank treats empty and whitespace-only names alike, so "  " shows the default name
    // resource. Because ifBlank is inline, the composable stringResource call is allowed inside
    // its lambda.
    val clawName = AuthState.clawName().ifBlank {
        stringResource(R.string.pages_conversationlist_default_claw_name)
    }
    // Trimming keeps surrounding whitespace out of the URL handed to AvatarView. An all-whitespace
    // value becomes an empty string.
    val lobsterAvatarUrl = model.mainLobsterAvatarUrl.trim()

    // The column fills the screen and stacks from the top, which lets the weighted Spacer below
    // push the button to the bottom edge.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(UniClawPageStyle.pageBackground),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // With an empty title and a transparent background, the bar adds no title text or colour
        // of its own over the page background.
        GroupStylePageTopBar(
            title = "",
            onBackClick = { RouterManager.back() },
            showBottomDivider = false,
            backgroundColor = Color.Transparent,
        )

        // Turning off includeFontPadding drops Android's extra font padding, so lineHeight alone
        // sets the vertical spacing. Every Text on this page does the same.
        Text(
            text = stringResource(R.string.pages_guide_intro_title),
            style = TextStyle(
                fontSize = 34.dpText,
                fontWeight = FontWeight.W600,
                lineHeight = 38.dpText,
                platformStyle = PlatformTextStyle(includeFontPadding = false),
            ),
            color = Color(0xFF191919),
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = 34.dp),
            textAlign = TextAlign.Center,
        )

        Text(
            text = stringResource(R.string.pages_guide_intro_subtitle),
            style = TextStyle(
                fontSize = 16.dpText,
                fontWeight = FontWeight.W400,
                lineHeight = 24.dpText,
                platformStyle = PlatformTextStyle(includeFontPadding = false),
            ),
            color = Color(0xFF848484),
            textAlign = TextAlign.Center,
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = pageHorizontalPadding, vertical = 12.dp),
        )

        // Modifier order matters here. The first padding sets the card's outer margin, and the
        // border and background then draw in the same 20dp rounded shape inside that margin. The
        // last padding insets the content within the card. Moving the inner padding ahead of the
        // border would push the card's outline inward, around the content area instead of the full
        // card.
        Box(
            modifier = Modifier
                .padding(horizontal = pageHorizontalPadding, vertical = 20.dp)
                .fillMaxWidth()
                .border(
                    width = UniClawPageStyle.hairlineThickness,
                    color = UniClawPageStyle.cardStroke,
                    shape = RoundedCornerShape(20.dp),
                )
                .background(
                    UniClawPageStyle.cardBackground,
                    RoundedCornerShape(20.dp),
                )
                .padding(horizontal = pageHorizontalPadding, vertical = 24.dp),
            contentAlignment = Alignment.TopStart,
        ) {
            // The Box aligns its content TopStart, but this column fills the width and centers its
            // own children. As a result, the avatar and texts sit in the middle of the card.
            Column(
                modifier = Modifier.fillMaxWidth(),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // clawName serves both as the avatar label and as the text below it, so the two
                // always match, including when the fallback name is used.
                AvatarView(
                    label = clawName,
                    isClaw = true,
                    size = 88.dp,
                    avatarUrl = lobsterAvatarUrl,
                    avatarRole = AvatarRole.LOBSTER,
                )
                Text(
                    text = clawName,
                    style = TextStyle(
                        fontSize = 18.dpText,
                        fontWeight = FontWeight.W600,
                        lineHeight = 24.dpText,
                        platformStyle = PlatformTextStyle(includeFontPadding = false),
                    ),
                    color = Color(0xFF191919),
                    modifier = Modifier.padding(top = 14.dp),
                )
                Text(
                    text = stringResource(R.string.pages_guide_intro_assistant_title),
                    style = TextStyle(
                        fontSize = 13.dpText,
                        fontWeight = FontWeight.W500,
                        lineHeight = 20.dpText,
                        platformStyle = PlatformTextStyle(includeFontPadding = false),
                    ),
                    color = Color(0xFF717171),
                    modifier = Modifier.padding(top = 4.dp),
                )
                // A wrapped description needs TextAlign.Center, because horizontalAlignment only
                // positions the text block, not the lines inside it.
                Text(
                    text = stringResource(R.string.pages_guide_intro_assistant_desc),
                    style = TextStyle(
                        fontSize = 14.dpText,
                        fontWeight = FontWeight.W400,
                        lineHeight = 22.dpText,
                        platformStyle = PlatformTextStyle(includeFontPadding = false),
                    ),
                    color = Color(0xFF4D4D4D),
                    textAlign = TextAlign.Center,
                    modifier = Modifier.padding(top = 12.dp),
                )
            }
        }

        // The weight takes whatever height is left in the column, keeping the button at the
        // bottom. When the content above fills the screen, the spacer shrinks to zero.
        Spacer(modifier = Modifier.weight(1f))

        // The button moves forward by the literal route "pages/guide/scene", so renaming that
        // route elsewhere requires changing this string too.
        UniClawActionButton(
            text = stringResource(R.string.pages_guide_intro_next),
            onClick = { RouterManager.navigate("pages/guide/scene") },
            modifier = Modifier
                .padding(horizontal = pageHorizontalPadding, vertical = 24.dp)
                .fillMaxWidth(),
        )
    }
}
