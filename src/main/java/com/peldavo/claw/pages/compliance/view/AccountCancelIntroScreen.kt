/*
 * Renders an account cancellation notice page: a bordered card with a heading and six notice
 * lines, an acknowledgement row, and a bottom action button. A single saveable boolean drives both
 * how the acknowledgement circle is drawn and whether the button accepts taps. Tapping anywhere on
 * the acknowledgement row flips that flag. While the flag is true, a tap on the button passes the
 * route "pages/account/cancel/verify" to RouterManager.navigate. Layout runs top to bottom: top
 * bar, card, acknowledgement row, a flexible spacer, then the button.
 */
package com.peldavo.claw.pages.compliance.view

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Check
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.PlatformTextStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.peldavo.claw.R
import com.peldavo.claw.common.router.RouterManager
import com.peldavo.claw.common.ui.GroupStylePageTopBar
import com.peldavo.claw.common.ui.UniClawActionButton
import com.peldavo.claw.common.ui.theme.UniClawDesignSpec
import com.peldavo.claw.common.ui.theme.UniClawPageStyle
import com.peldavo.claw.common.ui.theme.dpText
import com.peldavo.claw.common.ui.theme.pageHorizontalPadding
import com.peldavo.claw.common.ui.theme.uniclawClickable

@Composable
fun AccountCancelIntroScreen() {
    // rememberSaveable keeps the acknowledgement across recomposition and activity recreation,
    // such as rotation. It starts false, so a newly composed screen always begins with the button
    // disabled.
    val confirmed = rememberSaveable { mutableStateOf(false) }

    // fillMaxSize gives this column the full screen height, which the weighted Spacer below needs
    // in order to push the button toward the bottom edge.
    Column(
        modifier =
            Modifier
                .fillMaxSize()
                .background(UniClawPageStyle.pageBackground),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        GroupStylePageTopBar(title = stringResource(R.string.pages_account_cancel_intro_title))
        // Modifier order matters here. The first padding insets the card from the screen edges.
        // Background and border share the same 20dp shape, so the stroke follows the fill. The
        // last 14dp padding falls inside the border and spaces the text away from it.
        Column(
            modifier =
                Modifier
                    .fillMaxWidth()
                    .padding(horizontal = pageHorizontalPadding, vertical = 16.dp)
                    .background(UniClawPageStyle.cardBackground, RoundedCornerShape(20.dp))
                    .border(
                        width = 0.5.dp,
                        color = UniClawPageStyle.cardStroke,
                        shape = RoundedCornerShape(20.dp),
                    )
                    .padding(horizontal = 14.dp, vertical = 14.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Text(
                text = stringResource(R.string.pages_account_cancel_intro_heading),
                color = Color(0xFF191919),
                style =
                    TextStyle(
                        fontSize = 15.dpText,
                        fontWeight = FontWeight.W600,
                        lineHeight = 22.dpText,
                        platformStyle = PlatformTextStyle(includeFontPadding = false),
                    ),
            )
            // The six strings are resolved during composition in item_1 to item_6 order. Each line
            // gets 8dp top padding, so the first item also sits 8dp below the heading. Changing
            // the number of notices means editing this list and its string resources together.
            listOf(
                stringResource(R.string.pages_account_cancel_intro_item_1),
                stringResource(R.string.pages_account_cancel_intro_item_2),
                stringResource(R.string.pages_account_cancel_intro_item_3),
                stringResource(R.string.pages_account_cancel_intro_item_4),
                stringResource(R.string.pages_account_cancel_intro_item_5),
                stringResource(R.string.pages_account_cancel_intro_item_6),
            ).forEach { item ->
                Text(
                    text = item,
                    color = Color(0xFF4D4D4D),
                    style =
                        TextStyle(
                            fontSize = 13.dpText,
                            fontWeight = FontWeight.W400,
                            lineHeight = 20.dpText,
                            platformStyle = PlatformTextStyle(includeFontPadding = false),
                        ),
                    modifier = Modifier.padding(top = 8.dp),
                )
            }
        }

        // Acknowledgement toggle; the next button is enabled only while it is checked.
        Row(
            modifier =
                Modifier
                    .fillMaxWidth()
                    .padding(horizontal = pageHorizontalPadding)
                    .padding(vertical = 6.dp)
                    .uniclawClickable(shape = RoundedCornerShape(10.dp)) { confirmed.value = !confirmed.value },
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // This fixed 20dp circular slot keeps the row height and the label position the same
            // whichever graphic is shown. The toggle itself sits on the whole Row, so tapping the
            // label also flips the flag.
            Box(
                modifier = Modifier.size(20.dp).clip(CircleShape),
                contentAlignment = Alignment.Center,
            ) {
                // The checked look is built in code as a dark filled circle with a smaller white
                // check. The unchecked look comes from a drawable.
                if (confirmed.value) {
                    Box(
                        modifier =
                            Modifier
                                .size(20.dp)
                                .clip(CircleShape)
                                .background(Color(0xFF191919)),
                        contentAlignment = Alignment.Center,
                    ) {
                        Icon(
                            imageVector = Icons.Outlined.Check,
                            contentDescription = null,
                            modifier = Modifier.size(12.dp),
                            tint = Color.White,
                        )
                    }
                } else {
                    // Color.Unspecified turns tinting off, so the drawable keeps its own colors.
                    // Both icons pass a null contentDescription, which leaves the text label as
                    // the only readable content.
                    Icon(
                        painter = painterResource(R.drawable.pages_login_agreement_unchecked),
                        contentDescription = null,
                        modifier = Modifier.size(20.dp),
                        tint = Color.Unspecified,
                    )
                }
            }
            // The start padding from the design spec sets the gap between the circle and the
            // acknowledgement text.
            Text(
                text = stringResource(R.string.pages_account_cancel_intro_ack),
                modifier = Modifier.padding(start = UniClawDesignSpec.Spacing.agreementGap),
                color = Color(0xFF191919),
                style =
                    TextStyle(
                        fontSize = 14.dpText,
                        fontWeight = FontWeight.W500,
                        lineHeight = 22.dpText,
                        platformStyle = PlatformTextStyle(includeFontPadding = false),
                    ),
            )
        }

        // weight(1f) takes whatever vertical space is left in the full-height column. For example,
        // on a tall screen with short content, this gap grows and the button lands near the
        // bottom.
        Spacer(modifier = Modifier.weight(1f))
        // The click handler passes only a fixed route string and carries no acknowledgement value.
        // The 24dp vertical padding keeps the button clear of the screen's bottom edge.
        UniClawActionButton(
            text = stringResource(R.string.pages_account_cancel_next),
            onClick = {
                RouterManager.navigate("pages/account/cancel/verify")
            },
            modifier = Modifier.padding(horizontal = pageHorizontalPadding, vertical = 24.dp),
            enabled = confirmed.value,
        )
    }
}
