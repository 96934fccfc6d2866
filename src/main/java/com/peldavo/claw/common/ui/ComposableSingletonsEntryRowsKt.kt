package com.peldavo.claw.common.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

/** Cached composable lambdas. */
object `ComposableSingletons$EntryRowsKt` {
    /** Empty row slot content. */
    internal val `lambda-1`: @Composable RowScope.() -> Unit = {}

    /** Empty row slot content. */
    internal val `lambda-2`: @Composable RowScope.() -> Unit = {}
}
