/*
 * Drives TeamsViewModel, TeamDetailViewModel and TasksViewModel against the mock backend. Each
 * action is followed by settle(), so that the mock's delayed answers land before the model's state
 * is read. setUp signs in, then replaces the session with the user id user_teamlead. tearDown
 * resets ConversationUiSync's session-scoped state. Each test builds its own models.
 */
package com.peldavo.claw.pages.teams

import android.os.Looper
import com.peldavo.claw.features.auth.AuthState
import com.peldavo.claw.pages.conversationlist.model.ConversationUiSync
import com.peldavo.claw.pages.tasks.model.TaskStatus
import com.peldavo.claw.pages.tasks.model.TodoStatus
import com.peldavo.claw.pages.tasks.model.TodoType
import com.peldavo.claw.pages.tasks.viewmodel.TasksViewModel
import com.peldavo.claw.pages.teamdetail.viewmodel.TeamDetailViewModel
import com.peldavo.claw.pages.teams.model.TeamAgentMember
import com.peldavo.claw.pages.teams.model.TeamAgentWorkStatus
import com.peldavo.claw.pages.teams.viewmodel.TeamsViewModel
import com.peldavo.claw.signInTestApp
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * Against the mock backend: teams (create, members, roles), the to-do inbox (handle, delete) and scheduled
 * tasks (create, pause, resume, delete, executions).
 */
@RunWith(RobolectricTestRunner::class)
class TeamsAndTasksTest {
    @Before
    fun setUp() {
        signInTestApp()
        // The mock's teams are shared by all users, and an owner id under four characters makes every later team
        // filter throw (TeamLobsterVisibility strips id prefixes that are blank literals here).
        AuthState.saveSession("token", "user_teamlead")
    }

    /** An accepted request leaves a pending agent chat in ConversationUiSync, whose peer ids the chat tests must not meet. */
    @After
    fun tearDown() = ConversationUiSync.resetSessionScopedState()

    /** Runs the main looper past the mock backend's delays. */
    private fun settle() = repeat(5) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)) }

    @Test
    fun aCreatedTeamListsAndItsMembersAndRolesChange() {
        val teams = TeamsViewModel()
        // Only the trimmed name is looked up below, and single() fails if no team, or more than
        // one, carries it.
        teams.createTeam("   ")
        teams.createTeam(" 产品小组 ")
        settle()
        val team = teams.teams.single { it.name == "产品小组" }
        assertEquals(listOf("owner"), team.members.map { it.role })

        val detail = TeamDetailViewModel()
        detail.load(team.id)
        // The id is passed padded, and the member is then found as user5678, so it must be stored
        // trimmed.
        detail.addMember(team.id, " user5678 ", "")
        settle()
        assertEquals("member", detail.team!!.members.single { it.userId == "user5678" }.role)

        // Built by hand from user5678's id; the role change is checked on the team's member list,
        // not on this object.
        val agent = TeamAgentMember("user5678", "5678", "", "member", "", 0, TeamAgentWorkStatus.IDLE, "", "", 0, 0, 0, 0)
        // The padded role " lead " must come back as lead.
        detail.updateAgentRole(team.id, agent, " lead ")
        settle()
        assertEquals("lead", detail.team!!.members.single { it.userId == "user5678" }.role)

        detail.removeMember(team.id, "user5678")
        settle()
        assertTrue(detail.team!!.members.none { it.userId == "user5678" })
    }

    @Test
    fun acceptingAFriendRequestOpensTheChatAndADeletedTodoIsGone() {
        val model = TasksViewModel()
        model.refresh()
        settle()
        // The mock must hold exactly one pending friend request, or single() fails.
        val request = model.pendingFriendRequests.single()
        assertEquals(TodoType.FRIEND_REQUEST, request.type)

        model.handleFriendRequest(request.id, "accept")
        settle()
        assertTrue(model.pendingFriendRequests.isEmpty())
        assertEquals(TodoStatus.COMPLETED, model.handledFriendRequests.single().status)
        // Accepting the request stores one route to the new chat with user_zhaoting, its name
        // percent-encoded. Popping consumes the route, so a second pop gives null.
        assertEquals("pages/chat/user_zhaoting/lobster/%E8%B5%B5%E5%A9%B7", model.popPendingFriendChatRoute())
        assertNull(model.popPendingFriendChatRoute())

        val invite = model.todos.first { it.type == TodoType.GROUP_INVITE }
        model.deleteTodo(invite.id)
        settle()
        assertFalse(model.todos.any { it.id == invite.id })
        assertEquals(model.todos.count { it.status == TodoStatus.PENDING }, model.pendingCount)
    }

    @Test
    fun aScheduledTaskIsCreatedPausedResumedAndDeleted() {
        val model = TasksViewModel()
        // The title is padded, and the task is then found by its trimmed title.
        model.createTask(" 周报 ", "每周五汇总")
        settle()
        val task = model.tasks.first { it.title == "周报" }
        assertEquals(TaskStatus.ACTIVE, task.status)

        // Each toggle flips the task between ACTIVE and PAUSED, so two toggles bring it back to
        // ACTIVE.
        model.toggleTaskStatus(task.id)
        settle()
        assertEquals(TaskStatus.PAUSED, model.tasks.single { it.id == task.id }.status)
        model.toggleTaskStatus(task.id)
        settle()
        assertEquals(TaskStatus.ACTIVE, model.tasks.single { it.id == task.id }.status)

        // A seeded task carries its executions.
        var seeded: com.peldavo.claw.pages.tasks.model.LobsterTask? = null
        // task_1 is a task the mock seeds. getTask answers through the callback, so settle() must
        // run before seeded is read.
        model.getTask("task_1") { seeded = it }
        settle()
        assertNotNull(seeded)
        assertTrue(seeded!!.executionLog.isNotEmpty())

        model.deleteTask(task.id)
        settle()
        assertTrue(model.tasks.none { it.id == task.id })
    }
}
