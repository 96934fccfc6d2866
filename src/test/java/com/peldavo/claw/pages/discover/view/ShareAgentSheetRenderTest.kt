/*
 * Builds a ShareAgentDialogState already at the SELECT step, with two completed agents and the
 * first one selected. It renders ShareAgentSheet from that state alone, with no view model or
 * backend. The test then checks that the title, both agent names and the cancel and next buttons
 * appear in the captured window.
 */
package com.peldavo.claw.pages.discover.view

import androidx.compose.ui.test.junit4.createComposeRule
import com.peldavo.claw.ComponentActivityRegistered
import com.peldavo.claw.common.ui.theme.AppTheme
import com.peldavo.claw.pages.adoptclaw.model.ClawProfile
import com.peldavo.claw.pages.discover.viewmodel.ShareAgentDialogState
import com.peldavo.claw.pages.discover.viewmodel.ShareAgentStep
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/** Draws the "share my agent" picker with two agents to target/screens/share-agent.png. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ShareAgentSheetRenderTest {
    @get:Rule(order = 0) val activity = ComponentActivityRegistered()
    @get:Rule(order = 1) val compose = createComposeRule()

    @Test
    fun sharePickerShowsMyAgents() {
        val agents = listOf(
            ClawProfile("a1", "周报助手", "", 1L, status = "completed", lobsterType = "agent"),
            ClawProfile("a2", "旅行规划师", "", 2L, status = "completed", lobsterType = "agent"),
        )
        val state = ShareAgentDialogState(isPresented = true, step = ShareAgentStep.SELECT, agents = agents, allAgents = agents, selectedAgentId = "a1")
        compose.setContent {
            // Every callback is an empty lambda, since only drawing is checked and no clicks are
            // made.
            AppTheme { ShareAgentSheet(state, {}, {}, {}, {}, {}, {}, { _, _ -> }, {}) }
        }
        compose.waitForIdle()
        val texts = captureFirstWindow("share-agent.png")
        assertTrue(texts.toString(), texts.containsAll(listOf("分享我的 Agent", "周报助手", "旅行规划师", "取消", "下一步")))
    }
}
