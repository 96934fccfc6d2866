/*
 * Body for a DisposableEffect that does no setup work. It clears DiscoverBackdropCache when the
 * effect leaves the composition, or when its keys change.
 */
package com.peldavo.claw.pages.discover.view

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope

internal object TeamDetailBackdropEffect : (DisposableEffectScope) -> DisposableEffectResult {
    override fun invoke(scope: DisposableEffectScope): DisposableEffectResult =
        scope.onDispose {
            DiscoverBackdropCache.clear()
        }
}
