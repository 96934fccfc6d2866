/*
 * Tests chatVoiceInputGesture on its own inside a 400×56 dp box. The box's pointerInput runs the
 * gesture once per touch sequence. The start callback always answers true, the two middle
 * callbacks do nothing, and the finish callback appends its Boolean argument to a list. Two press,
 * slide-up and release gestures land just short of and just past ChatVoiceCancelThreshold. They
 * must report false and then true, in that order.
 */
package com.peldavo.claw.pages.chat.view

import androidx.activity.ComponentActivity
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.unit.dp
import com.peldavo.claw.ComponentActivityRegistered
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/** Hold to talk: releasing after sliding up past the cancel threshold cancels, short of it sends. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ChatVoiceGestureTest {
    @get:Rule(order = 0) val activity = ComponentActivityRegistered()
    @get:Rule(order = 1) val compose = createAndroidComposeRule<ComponentActivity>()

    @Test
    fun slideUpPastTheThresholdCancelsTheRecording() {
        // One entry per finished gesture, in the order the gestures ran.
        val finishes = mutableListOf<Boolean>()
        compose.setContent {
            // rememberUpdatedState gives each callback as State, the form chatVoiceInputGesture
            // takes; start always returns true.
            val start = rememberUpdatedState({ true })
            val noop = rememberUpdatedState<(Boolean) -> Unit>({})
            val finish = rememberUpdatedState<(Boolean) -> Unit>({ finishes += it })
            Box(
                Modifier.size(400.dp, 56.dp).testTag("input").pointerInput(Unit) {
                    // awaitEachGesture runs the block again for each new press, so the two slides
                    // are handled as separate gestures.
                    awaitEachGesture { chatVoiceInputGesture(start, noop, noop, noop, finish) }
                }
            )
        }
        // Presses at (100, 40), moves straight up by dy, and lifts; only y changes.
        fun holdAndSlide(dy: Float) = compose.onNodeWithTag("input").performTouchInput {
            down(Offset(100f, 40f)); moveTo(Offset(100f, 40f - dy)); up()
        }
        // With threshold T, the first slide moves T − 10 upward and must end in finish(false); the
        // second moves T + 10 and must end in finish(true).
        holdAndSlide(ChatVoiceCancelThreshold - 10f)
        holdAndSlide(ChatVoiceCancelThreshold + 10f)
        compose.waitForIdle()
        assertEquals(listOf(false, true), finishes)
    }
}
