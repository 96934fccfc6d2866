/*
 * Defines two composable label lambdas for row slots. Each shows the memory page's delete-action
 * string in a fixed color. Both are fields of one object, so each lambda is created once and
 * reused.
 */
package com.peldavo.claw.pages.memory.view

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import com.peldavo.claw.R

internal object ComposableSingletonsMemoryScreen {
    /**
     * Both lambdas have identical content, so either fits any RowScope slot that needs the delete
     * label.
     */
    val lambda1: @Composable RowScope.() -> Unit = {
        Text(
            text = stringResource(R.string.pages_memory_delete_action),
            color = Color(0xFF191919)
        )
    }

    val lambda2: @Composable RowScope.() -> Unit = {
        Text(
            text = stringResource(R.string.pages_memory_delete_action),
            color = Color(0xFF191919)
        )
    }
}
