/*
 * Renders team, task and contacts screens on the mock backend after signInTestApp, and writes each
 * to target/screens. render sets the content, then advances the main looper in 200ms steps until a
 * node containing the expected text appears, for at most 50 rounds, or 10 seconds of looper time.
 * It then asserts that text and draws the screen through the activity.
 */
package com.peldavo.claw.pages

import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.compose.runtime.Composable
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onFirst
import com.peldavo.claw.ComponentActivityRegistered
import com.peldavo.claw.common.ui.theme.AppTheme
import com.peldavo.claw.drawScreen
import com.peldavo.claw.pages.facetofacegroup.view.FaceToFaceGroupScreen
import com.peldavo.claw.pages.friendadd.view.AddFriendScreen
import com.peldavo.claw.pages.friendphone.view.FriendPhoneScreen
import com.peldavo.claw.pages.friends.view.ContactsNewFriendsScreen
import com.peldavo.claw.pages.groupcreate.view.GroupCreateScreen
import com.peldavo.claw.pages.tasks.view.TaskDetailScreen
import com.peldavo.claw.pages.tasks.view.TasksScreen
import com.peldavo.claw.pages.teamdetail.view.TeamDetailScreen
import com.peldavo.claw.pages.teams.view.TeamsScreen
import com.peldavo.claw.signInTestApp
import java.time.Duration
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/**
 * Draws the team list, a team's detail, the to-do inbox, a scheduled task's detail and the contacts pages (new friends,
 * add friend, phone contacts, group create, face-to-face) on the mock backend to target/screens.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class TeamsAndContactsRenderTest {
    @get:Rule(order = 0) val activity = ComponentActivityRegistered()
    /**
     * An Android compose rule exposes the activity, which drawScreen is called with.
     */
    @get:Rule(order = 1) val compose = createAndroidComposeRule<ComponentActivity>()

    @Before
    fun setUp() {
        // Signing in before each test gives every screen a session for its mock requests.
        signInTestApp()
    }

    private fun render(name: String, text: String, content: @Composable () -> Unit) {
        compose.setContent { AppTheme { content() } }
        // The mock backend's delays run on the main looper's clock.
        repeat(50) {
            // return@repeat only ends this round; later rounds find the text again and end at
            // once, so the extra cost is small.
            if (compose.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty()) return@repeat
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
            compose.waitForIdle()
        }
        // onAllNodes with onFirst tolerates the text appearing several times, where a single-node
        // finder would fail.
        compose.onAllNodes(hasText(text, substring = true)).onFirst().assertExists()
        compose.activity.drawScreen(name)
    }

    @Test
    fun teamsRender() = render("teams.png", "名成员") { TeamsScreen() }

    /**
     * The id must exist in the mock's team data, or the expected heading never appears.
     */
    @Test
    fun teamDetailRenders() = render("team-detail.png", "团队成员") { TeamDetailScreen("team_1") }

    /**
     * The expected text comes from the mock's inbox data.
     */
    @Test
    fun tasksRender() = render("tasks.png", "赵婷") { TasksScreen() }

    @Test
    fun taskDetailRenders() = render("task-detail.png", "每日晨报整理") { TaskDetailScreen("task_1") }

    @Test
    fun newFriendsRender() = render("contacts-new-friends.png", "赵婷") { ContactsNewFriendsScreen() }

    @Test
    fun addFriendRenders() = render("add-friend.png", "面对面") { AddFriendScreen() }

    @Test
    fun phoneContactsRender() = render("friend-phone.png", "通讯录") { FriendPhoneScreen() }

    @Test
    fun groupCreateRenders() = render("group-create.png", "张伟") { GroupCreateScreen() }

    /**
     * The probe text is shared with the add-friend page.
     */
    @Test
    fun faceToFaceRenders() = render("face-to-face.png", "面对面") { FaceToFaceGroupScreen() }
}
