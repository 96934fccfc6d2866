/*
 * Builds the content of a start-conversation control: a white chat icon followed by a localized
 * white label, centred together as one row inside whatever space the caller provides.
 */
package com.peldavo.claw.pages.discover.view

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.PlatformTextStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.peldavo.claw.R
import com.peldavo.claw.common.ui.theme.dpText

@Composable
internal fun DiscoverStartConversationLabel() {
    // fillMaxSize together with Center and CenterVertically places the icon and text as a group in
    // the middle of the parent; a wrap-content row would leave centring to the caller.
    Row(
        modifier = Modifier.fillMaxSize(),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // A null contentDescription marks the icon as decorative, so accessibility services read
        // only the label.
        Icon(
            painter = painterResource(R.drawable.uniclaw_tab_chat_selected_vector),
            contentDescription = null,
            modifier = Modifier.size(20.dp),
            tint = Color.White,
        )
        // 4 dp start padding separates the label from the 20 dp icon; a 24-unit line height on
        // 16-unit text, with font padding off, sets the label's height.
        Text(
            text = stringResource(R.string.pages_discover_start_conversation),
            modifier = Modifier.padding(start = 4.dp),
            color = Color.White,
            style = TextStyle(
                fontSize = 16.dpText,
                fontWeight = FontWeight.W400,
                lineHeight = 24.dpText,
                platformStyle = PlatformTextStyle(includeFontPadding = false),
            ),
        )
    }
}
