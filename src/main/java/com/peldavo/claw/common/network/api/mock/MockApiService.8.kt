package com.peldavo.claw.common.network.api.mock

import com.peldavo.claw.common.network.api.ApiService
import com.peldavo.claw.common.network.api.PublicAgentIdentity
import com.peldavo.claw.common.network.api.PublicAgentTemplate
import com.peldavo.claw.common.storage.FeatureMockRepository
import com.peldavo.claw.pages.adoptclaw.model.ClawProfile
import com.peldavo.claw.pages.chat.model.Message
import com.peldavo.claw.pages.discover.model.MarketAgent
import com.peldavo.claw.pages.friends.model.Friend
import com.peldavo.claw.pages.tasks.model.TodoItem
import com.peldavo.claw.pages.tasks.model.TodoStatus
import com.peldavo.claw.pages.tasks.model.TodoType
import kotlinx.coroutines.delay
import java.util.Locale
import java.util.UUID

// In-memory ApiService that simulates network delays and works on mock data.
object MockApiService : ApiService {
    private val claws = mutableMapOf<String, MutableList<ClawProfile>>()
    private val messages = mutableMapOf<String, MutableList<Message>>()
    private val friendsByUser = mutableMapOf<String, MutableList<Friend>>()
    private val todosByUser = mutableMapOf<String, MutableList<TodoItem>>()
    override suspend fun getTodos(userId: String, status: TodoStatus?, type: TodoType?): List<TodoItem> {
        delay(140)
        ensureSeedData(userId)
        return todosByUser[userId].orEmpty().filter {
            (status == null || it.status == status) && (type == null || it.type == type)
        }
    }

    override suspend fun handleTodo(userId: String, todoId: String, action: String) {
        delay(120)
        val list = todosByUser.getOrPut(userId) { mutableListOf() }
        val index = list.indexOfFirst { it.id == todoId }
        if (index < 0) return
        val handled = list[index].copy(
            status = when (action.trim().lowercase(Locale.ROOT)) {
                "ignore", "reject" -> TodoStatus.IGNORED
                else -> TodoStatus.COMPLETED
            },
            actions = emptyList()
        )
        list[index] = handled

        if (handled.type == TodoType.FRIEND_REQUEST && action.equals("accept", ignoreCase = true)) {
            val friendList = friendsByUser.getOrPut(userId) { mutableListOf() }
            // One friend per related user, so accepting a second request from the same user adds
            // nothing; a blank related user id adds no friend either.
            if (!friendList.any { it.userId == handled.relatedUserId }) {
                if (handled.relatedUserId.isNotBlank()) {
                    val generatedId = "friend_${UUID.randomUUID().toString().take(8)}"
                    // Inserted at index 0 so the newest friend is listed first.
                    friendList.add(
                        0,
                        Friend(
                            id = generatedId,
                            userId = handled.relatedUserId,
                            nickname = handled.relatedUserId,
                            realName = handled.relatedUserNickname.ifBlank { handled.relatedUserId },
                            avatar = handled.relatedUserAvatar.ifBlank { "友" },
                            status = "real"
                        )
                    )
                }
            }
        }
    }

    override suspend fun deleteTodo(userId: String, todoId: String) {
        delay(80)
        val list = todosByUser.getOrPut(userId) { mutableListOf() }
        list.removeAll { it.id == todoId }
    }

    override suspend fun getPendingTodoCount(userId: String): Int {
        delay(80)
        // No seeding happens here, so a user never fetched yet counts 0.
        return todosByUser[userId].orEmpty().count { it.status == TodoStatus.PENDING }
    }

    override suspend fun deleteLobster(userId: String, lobsterId: String) {
        delay(200)
        claws[userId]?.removeAll { it.id == lobsterId }
        // Messages are keyed by lobster id and are dropped even when that user owns no such
        // lobster.
        messages.remove(lobsterId)
    }

    override suspend fun deleteFriend(userId: String, friendId: String) {
        delay(120)
        friendsByUser[userId]?.removeAll { it.id == friendId }
    }

    override suspend fun getPublicAgents(categoryName: String): List<PublicAgentTemplate> {
        delay(120)
        val normalizedCategory = categoryName.trim().lowercase(Locale.ROOT)
        // A blank or "recommended" category returns every agent.
        val shouldFilterByCategory = normalizedCategory.isNotBlank() &&
            normalizedCategory !in setOf("推荐", "recommended", "recommend")
        return FeatureMockRepository.listAgents()
            .mapIndexedNotNull { index, agent: MarketAgent ->
                val matchCategory = !shouldFilterByCategory ||
                    agent.category.value.trim().lowercase(Locale.ROOT) == normalizedCategory
                if (!matchCategory) return@mapIndexedNotNull null
                // The id is the agent's 1-based position in the full list, counted before category
                // filtering. The third agent gets id 3 even when it is the only match, so ids stay
                // the same across categories.
                PublicAgentTemplate(
                    id = index + 1,
                    name = agent.name,
                    description = agent.description,
                    enabled = true,
                    key = agent.id.ifBlank { "agent_${index + 1}" },
                    creator = agent.creator,
                    category = agent.category.value,
                    identity = PublicAgentIdentity(
                        name = agent.avatar.ifBlank { agent.name.take(1) },
                        character = agent.name,
                        tone = agent.category.value
                    ),
                    soul = "",
                    agents = agent.avatar.ifBlank { agent.name.take(1) },
                    addedCount = agent.addedCount,
                    isPublic = agent.creator,
                    capabilities = agent.capabilities.take(3)
                )
            }
    }

}
