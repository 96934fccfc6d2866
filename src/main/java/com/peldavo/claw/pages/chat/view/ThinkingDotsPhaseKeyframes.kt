/*
 * Keyframe setup for a 900 ms animation whose float phase moves from 0 at the start to 1 at the
 * end.
 */
package com.peldavo.claw.pages.chat.view

import androidx.compose.animation.core.KeyframesSpec

internal object ThinkingDotsPhaseKeyframes : ((KeyframesSpec.KeyframesSpecConfig<Float>) -> Unit) {
    override fun invoke(config: KeyframesSpec.KeyframesSpecConfig<Float>) {
        config.durationMillis = 900
        with(config) {
            0f at 0
            1f at 900
        }
    }
}
