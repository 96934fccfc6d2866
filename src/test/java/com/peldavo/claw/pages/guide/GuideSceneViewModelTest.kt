/*
 * GuideSceneViewModel loads scenes for a signed-in mock user. The test toggles every visible scene
 * and expects the selection to stop at five, or at the scene count if fewer are shown. Executing
 * the selection must set finishToConversation and store the onboarding state in AuthState. The
 * test parses that state back with GuideOnboardingState.fromJson and checks its stage and scene
 * ids.
 */
package com.peldavo.claw.pages.guide

import com.peldavo.claw.features.auth.AuthState
import com.peldavo.claw.pages.MockBackend
import com.peldavo.claw.pages.conversationlist.model.GuideOnboardingState
import com.peldavo.claw.pages.conversationlist.model.GuideOverlayStage
import com.peldavo.claw.pages.guide.viewmodel.GuideSceneViewModel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** At most six scenes shown and five picked; running them saves the overlay state the conversation list follows. */
@RunWith(RobolectricTestRunner::class)
class GuideSceneViewModelTest {
    @Before
    fun setUp() = MockBackend.start()

    @Test
    fun pickedScenesRunAsTasks() {
        MockBackend.signIn("13800006666")
        val model = GuideSceneViewModel()
        MockBackend.await { model.visibleScenes.isNotEmpty() }
        assertTrue(model.visibleScenes.size <= 6)

        model.visibleScenes.forEach { model.toggleScene(it.id) }
        val picked = model.selectedSceneIds
        // For example, six visible scenes give five picked, and three visible scenes give three.
        assertEquals(minOf(5, model.visibleScenes.size), picked.size)

        model.executeSelectedScenes()
        MockBackend.await { model.finishToConversation }
        // The !! fails the test if no state was saved or if the JSON does not parse.
        val state = GuideOnboardingState.fromJson(AuthState.guideOnboardingState())!!
        assertEquals(GuideOverlayStage.CREATING, state.stage)
        assertEquals(picked, state.selectedQueries.map { it.id }.toSet())
    }
}
