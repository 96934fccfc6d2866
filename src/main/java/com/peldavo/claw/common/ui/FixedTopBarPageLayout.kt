/*
 * Two composables build a page with a fixed top bar over a content area that fills the rest of the
 * height. FixedTopBarPageLayout stacks a full-width bar slot above a weighted content box and
 * paints the page background behind both. GroupStyleTopBarPageLayout fills that slot with
 * GroupStylePageTopBar, passing on its title, colours, divider and trailing content, and uses the
 * same background colour for the bar and the page.
 */
package com.peldavo.claw.common.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.zIndex

import com.peldavo.claw.common.router.RouterManager
import com.peldavo.claw.common.ui.theme.UniClawDesignSpec
import com.peldavo.claw.common.ui.theme.UniClawPageStyle

@Composable
fun FixedTopBarPageLayout(
    modifier: Modifier = Modifier,
    backgroundColor: Color = UniClawPageStyle.pageBackground,
    topBar: @Composable () -> Unit,
    content: @Composable BoxScope.() -> Unit
) {
    Column(
        modifier = modifier
            .fillMaxSize()
            .background(backgroundColor)
    ) {
        // The higher zIndex draws the bar after the content box, so content drawn outside its own
        // bounds passes under the bar.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .zIndex(1f)
        ) {
            topBar()
        }

        Box(
            modifier = Modifier
                .fillMaxWidth()
                .zIndex(0f)
                .weight(1f)
        ) {
            content()
        }
    }
}

@Composable
fun GroupStyleTopBarPageLayout(
    title: String,
    modifier: Modifier = Modifier,
    onBackClick: () -> Unit = { RouterManager.back() },
    backgroundColor: Color = UniClawPageStyle.pageBackground,
    contentColor: Color = UniClawDesignSpec.Colors.textPrimary,
    showBottomDivider: Boolean = true,
    dividerColor: Color = UniClawPageStyle.topBarDivider,
    trailingContent: (@Composable () -> Unit)? = null,
    content: @Composable BoxScope.() -> Unit
) {
    FixedTopBarPageLayout(
        modifier = modifier,
        backgroundColor = backgroundColor,
        topBar = {
            GroupStylePageTopBar(
                title = title,
                onBackClick = onBackClick,
                backgroundColor = backgroundColor,
                contentColor = contentColor,
                showBottomDivider = showBottomDivider,
                dividerColor = dividerColor,
                trailingContent = trailingContent
            )
        },
        content = content
    )
}
