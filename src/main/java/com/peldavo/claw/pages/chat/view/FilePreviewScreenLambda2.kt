/*
 * Defines a fixed lazy-list item that shows one line of localized notice text in grey at weight
 * W400, padded 16 dp horizontally and 10 dp vertically.
 */
package com.peldavo.claw.pages.chat.view

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.peldavo.claw.R
import com.peldavo.claw.common.ui.theme.getDpText

/**
 * The lambda takes no parameters and reads only a string resource, so it can be built once and
 * shared; its font size comes from getDpText called with 12.
 */
internal val FilePreviewScreenLambda2: @Composable LazyItemScope.() -> Unit =
    {
        Text(
            text = stringResource(R.string.pages_chat_file_preview_archive_truncated),
            modifier = Modifier.padding(horizontal = 16.dp, vertical = 10.dp),
            color = Color(0xFF848484),
            style = TextStyle(
                fontSize = getDpText(12),
                fontWeight = FontWeight.W400,
            ),
        )
    }
