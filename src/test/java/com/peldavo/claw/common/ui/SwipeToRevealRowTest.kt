/*
 * Drives a swipe-to-reveal row with two actions through a scripted left drag and checks where it
 * comes to rest. swipeLeftBy sets fresh content and turns the drag distance from dp into pixels.
 * The tests then treat the presence of an action label in the tree as the row being open. The
 * deleted counter records clicks on the second action.
 */
package com.peldavo.claw.common.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.unit.dp
import com.peldavo.claw.ComponentActivityRegistered
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Two 72dp actions: released past half their 144dp width the row stays open, otherwise it snaps shut. */
@RunWith(RobolectricTestRunner::class)
class SwipeToRevealRowTest {
    @get:Rule(order = 0) val activity = ComponentActivityRegistered()
    @get:Rule(order = 1) val compose = createComposeRule()
    /**
     * Counts calls of the second action's onClick; JUnit builds a new instance for each test, so
     * it starts at zero every time.
     */
    private var deleted = 0

    private fun swipeLeftBy(dp: Float) {
        compose.setContent {
            SwipeToRevealRow(
                actions = listOf(
                    SwipeAction(label = "置顶", color = Color.Gray, onClick = {}),
                    SwipeAction(label = "删除", color = Color.Red, onClick = { deleted++ }),
                ),
            ) {
                Box(Modifier.fillMaxWidth().height(64.dp).testTag("row"))
            }
        }
        // Touch input works in pixels: at density 2.0 a 100dp swipe becomes 200px.
        val px = dp * compose.density.density
        compose.onNodeWithTag("row").performTouchInput {
            down(center)
            // Ten equal steps rather than one jump give the gesture a series of moves that
            // together cover the full distance to the left.
            repeat(10) { moveBy(Offset(-px / 10, 0f)) }
            up()
        }
        compose.waitForIdle()
    }

    @Test
    fun releasePastHalfOpensAndAnActionClosesTheRow() {
        // 100dp is past half of the 144dp action width (72dp), so the row should stay open and
        // show its actions.
        swipeLeftBy(100f)
        compose.onNodeWithText("删除").performClick()
        assertEquals(1, deleted)
        compose.waitForIdle()
        // Clicking an action closes the row, so its label must leave the tree.
        compose.onNodeWithText("删除").assertDoesNotExist()
    }

    @Test
    fun releaseShortOfHalfSnapsClosed() {
        // 60dp is short of 72dp, so on release the row snaps shut and no action is in the tree.
        swipeLeftBy(60f)
        compose.onNodeWithText("删除").assertDoesNotExist()
    }
}
