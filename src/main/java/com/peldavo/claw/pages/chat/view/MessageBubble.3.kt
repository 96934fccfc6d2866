package com.peldavo.claw.pages.chat.view

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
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
import com.peldavo.claw.common.ui.theme.dpText
import com.peldavo.claw.common.ui.theme.UniClawDesignSpec
import com.peldavo.claw.pages.chat.model.MessageStatus

@Composable
private fun OutgoingSendStateIndicator(
    status: MessageStatus,
    canRetry: Boolean,
    onRetry: (() -> Unit)?
) {
    when (status) {
        MessageStatus.SENDING -> {
            // The spinner sits inside a fixed 16dp box, so it takes the same space every time it
            // is shown.
            Box(
                modifier = Modifier.size(16.dp),
                contentAlignment = Alignment.Center
            ) {
                CircularProgressIndicator(
                    modifier = Modifier.size(13.dp),
                    color = UniClawDesignSpec.Colors.iconSecondary,
                    strokeWidth = 1.4.dp
                )
            }
        }

        MessageStatus.FAILED -> {
            // Clipping to a circle before the click modifier keeps the press ripple round instead
            // of square.
            Box(
                modifier = Modifier
                    .size(18.dp)
                    .clip(CircleShape)
                    .then(
                        if (canRetry && onRetry != null) {
                            // The tap handler is attached only when retry is allowed and a
                            // callback exists. Otherwise the icon is shown but does nothing on
                            // tap.
                            Modifier.clickable { onRetry?.invoke() }
                        } else {
                            Modifier
                        }
                    ),
                contentAlignment = Alignment.Center
            ) {
                // Color.Unspecified draws the drawable in its own colors rather than tinting it.
                Icon(
                    painter = painterResource(R.drawable.uniclaw_icon_exclamation_circle_filled),
                    contentDescription = stringResource(R.string.pages_chat_status_failed),
                    modifier = Modifier.size(18.dp),
                    tint = Color.Unspecified
                )
            }
        }

        // SENT and every other status draw nothing.
        MessageStatus.SENT -> Unit
        else -> Unit
    }
}

@Composable
private fun ChatMetaBadge(
    text: String,
    textColor: Color,
    backgroundColor: Color,
    modifier: Modifier = Modifier
) {
    // Clip comes before background so the fill is rounded. Padding comes after background so the
    // fill covers the padding.
    Text(
        text = text,
        modifier = modifier
            .clip(RoundedCornerShape(8.dp))
            .background(backgroundColor)
            .padding(horizontal = 6.dp, vertical = 2.dp),
        color = textColor,
        style = TextStyle(
            fontSize = 10.dpText,
            fontWeight = FontWeight.W400,
            lineHeight = 14.dpText,
            platformStyle = PlatformTextStyle(
                includeFontPadding = false
            )
        )
    )
}
