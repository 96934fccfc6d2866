/*
 * Draws a contact avatar inside the shared frame. It chooses a bundled preset drawable first, then
 * an image loaded by Coil, then the label's first character. A failed load sets a remembered flag,
 * so the next recomposition falls back to text. isImageUriOrUrl decides which strings count as
 * loadable.
 */
package com.peldavo.claw.pages.friends.view

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.PlatformTextStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import coil.compose.AsyncImage

import com.peldavo.claw.R
import com.peldavo.claw.common.ui.DefaultAvatarCatalog
import com.peldavo.claw.common.ui.UniClawAvatarFrame
import com.peldavo.claw.common.ui.theme.dpText

@Composable
fun ContactUserAvatar(
    label: String,
    avatarUrl: String,
    size: Dp = 32.dp
) {
    val trimmedAvatar = avatarUrl.trim()
    // Checked before the URL test, so a value the catalog recognises is drawn from resources even
    // if it also looks like a URL.
    val presetDrawable = DefaultAvatarCatalog.resolveDrawable(trimmedAvatar)
    val fullImageUrl = trimmedAvatar.takeIf(::isImageUriOrUrl)
    // Keyed on the URL, so a new address clears an earlier failure while the same URL keeps its
    // failed state across recompositions.
    var imageLoadFailed by remember(fullImageUrl) { mutableStateOf(false) }
    // Example: label "  Ann" gives "A"; a blank label uses the first character of the fallback
    // string resource.
    val fallbackText = label.trim().take(1).ifBlank {
        stringResource(R.string.pages_contacts_request_user_fallback).take(1)
    }

    UniClawAvatarFrame(
        size = size
    ) {
        when {
            presetDrawable != null -> Image(
                painter = painterResource(id = presetDrawable),
                contentDescription = null,
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Crop
            )

            // onError sets the flag, which ends this branch and shows the text instead of an empty
            // frame.
            fullImageUrl != null && !imageLoadFailed -> AsyncImage(
                model = fullImageUrl,
                contentDescription = null,
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Crop,
                onError = { imageLoadFailed = true }
            )

            else -> Text(
                text = fallbackText,
                color = Color(0xFF191919),
                style = TextStyle(
                    fontSize = 12.dpText,
                    fontWeight = FontWeight.W600,
                    platformStyle = PlatformTextStyle(includeFontPadding = false)
                )
            )
        }
    }
}

private fun isImageUriOrUrl(value: String): Boolean {
    if (value.isBlank()) return false
    val lower = value.lowercase()
    return lower.startsWith("http://") ||
        lower.startsWith("https://") ||
        lower.startsWith("content://") ||
        lower.startsWith("file://") ||
        lower.startsWith("data:image/")
}
