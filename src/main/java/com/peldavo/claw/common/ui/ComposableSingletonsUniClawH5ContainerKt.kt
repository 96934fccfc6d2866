package com.peldavo.claw.common.ui

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.runtime.Composable

/** Cached composable lambdas. */
object `ComposableSingletons$UniClawH5ContainerKt` {
    /** Default loading content of the H5 container. */
    internal val `lambda-1`: @Composable BoxScope.() -> Unit = {
        DefaultH5LoadingContent()
    }

    /** Default error content of the H5 container. */
    internal val `lambda-2`: @Composable BoxScope.() -> Unit = {
        DefaultH5ErrorContent()
    }
}
