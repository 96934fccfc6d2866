/*
 * Exposes two fixed composable lazy-list item lambdas as fields of one object, so every caller
 * shares the same instances.
 */
package com.peldavo.claw.pages.chat.view

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

object ComposableSingletonsFilePreviewScreenKt {
    internal val lambda_1: @Composable LazyItemScope.() -> Unit = FilePreviewScreenLambda1

    internal val lambda_2: @Composable LazyItemScope.() -> Unit = FilePreviewScreenLambda2
}
