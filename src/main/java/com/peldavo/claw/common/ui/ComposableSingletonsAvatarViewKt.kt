package com.peldavo.claw.common.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.peldavo.claw.common.ui.theme.UniClawDesignSpec

/** Cached composable lambdas. */
object `ComposableSingletons$AvatarViewKt` {
    /** Gray circular placeholder filling the avatar bounds. */
    internal val `lambda-1`: @Composable () -> Unit = {
        Box(
            modifier = Modifier.fillMaxSize().background(
                color = UniClawDesignSpec.Colors.gray100,
                shape = CircleShape
            )
        )
    }
}
