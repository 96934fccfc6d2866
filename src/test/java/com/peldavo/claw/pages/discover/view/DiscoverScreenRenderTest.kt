/*
 * Renders DiscoverScreen for a signed-in mock user and advances the main looper's clock until the
 * view model has agents and has stopped loading. It then captures the window to a PNG and checks
 * that the tab title, the share entry, the recommended label and the first visible agent's name
 * were drawn.
 */
package com.peldavo.claw.pages.discover.view

import android.os.Looper
import androidx.compose.ui.test.junit4.createComposeRule
import com.peldavo.claw.ComponentActivityRegistered
import com.peldavo.claw.common.ui.theme.AppTheme
import com.peldavo.claw.pages.discover.viewmodel.DiscoverViewModel
import com.peldavo.claw.pages.discover.viewmodel.signInToMockBackend
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.time.Duration

/** Draws the Discover tab with the mock marketplace to target/screens/discover.png. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class DiscoverScreenRenderTest {
    /**
     * Order 0 puts the activity rule around the compose rule at order 1, so it is set up first.
     */
    @get:Rule(order = 0) val activity = ComponentActivityRegistered()
    @get:Rule(order = 1) val compose = createComposeRule()

    @Test
    fun discoverScreenShowsTheMarketplace() {
        signInToMockBackend("user_13800000013")
        val viewModel = DiscoverViewModel()
        compose.setContent { AppTheme { DiscoverScreen(viewModel) } }
        // The mock backend's delays run on the main looper's virtual clock.
        repeat(200) {
            // The loop returns early once data is in, and runs at most 200 × 50 ms = 10 s of
            // virtual time. No assert follows it, so data that never arrives surfaces as an
            // exception from first() below.
            if (viewModel.visibleDiscoverAgents.isNotEmpty() && !viewModel.isDiscoverLoading) return@repeat
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        }

        compose.waitForIdle()
        val texts = captureFirstWindow("discover.png")
        assertTrue(texts.toString(), texts.containsAll(listOf("发现", "分享我的 Agent", "推荐", viewModel.visibleDiscoverAgents.first().name)))
    }
}
