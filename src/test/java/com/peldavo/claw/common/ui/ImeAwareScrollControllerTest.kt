/*
 * Builds a 300dp box around a scrollable column holding two 40dp fields and drives
 * ImeAwareScrollController through focus changes, checking the scroll offset after each one. The
 * controller gets the container's and each field's position from onGloballyPositioned, and
 * ImeAwareScrollBinding is composed alongside so the controller can act on the scroll state. A
 * focused field is realigned after the scroll is moved by hand. A blur from a field that has lost
 * focus does not undo the newer focus.
 */
package com.peldavo.claw.common.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.unit.dp
import com.peldavo.claw.ComponentActivityRegistered
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * A 300dp viewport over a field at 100..140dp and one at 270..310dp, cut by the viewport's edge.
 * With no keyboard (inset 0) and the default 12dp gap, a focused field's bottom is brought up to
 * 288dp, never further.
 */
@RunWith(RobolectricTestRunner::class)
class ImeAwareScrollControllerTest {
    @get:Rule(order = 0) val activity = ComponentActivityRegistered()
    @get:Rule(order = 1) val compose = createComposeRule()

    @Test
    fun focusedFieldIsScrolledJustAboveTheKeyboardLineAndAStaleBlurKeepsIt() {
        lateinit var controller: ImeAwareScrollController
        lateinit var scroll: androidx.compose.foundation.ScrollState
        compose.setContent {
            scroll = rememberScrollState()
            controller = rememberImeAwareScrollController(scroll)
            ImeAwareScrollBinding(controller)
            Box(Modifier.height(300.dp).onGloballyPositioned(controller::onContainerPositioned)) {
                Column(Modifier.verticalScroll(scroll)) {
                    Spacer(Modifier.height(100.dp))
                    Spacer(Modifier.fillMaxWidth().height(40.dp).onGloballyPositioned { controller.onFieldPositioned("top", it) })
                    Spacer(Modifier.height(130.dp))
                    Spacer(Modifier.fillMaxWidth().height(40.dp).onGloballyPositioned { controller.onFieldPositioned("low", it) })
                    // The 400dp tail gives the column enough scroll range to lift the lower field.
                    Spacer(Modifier.height(400.dp))
                }
            }
        }
        // The lower field's bottom must rise from 310dp to 288dp, a 22dp scroll, converted to
        // pixels with the test's density.
        val expected = (310 - 288) * compose.density.density

        compose.runOnIdle { controller.onFieldFocusChanged("top", true) }
        compose.runOnIdle { assertEquals(0, scroll.value) } // already above the line

        compose.runOnIdle {
            controller.onFieldFocusChanged("low", true)
            // The blur of the older field arrives after the new focus and must not clear it.
            controller.onFieldFocusChanged("top", false) // late blur of the previous field
        }
        compose.runOnIdle { assertEquals(expected, scroll.value.toFloat(), 1f) }

        compose.runOnIdle { runBlocking { scroll.scrollTo(0) } }
        // With low still focused, the controller scrolls back to the same offset after the manual
        // reset to 0.
        compose.runOnIdle { assertEquals(expected, scroll.value.toFloat(), 1f) } // realigned after the shift

        compose.runOnIdle { controller.onFieldFocusChanged("low", false) }
        compose.runOnIdle { runBlocking { scroll.scrollTo(0) } }
        // Once low loses focus no field is focused, so a manual reset to 0 stays at 0.
        compose.runOnIdle { assertEquals(0, scroll.value) }
    }
}
