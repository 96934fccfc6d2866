package com.peldavo.claw.common.network.api.real

import com.peldavo.claw.R
import com.peldavo.claw.common.i18n.L10n
import com.peldavo.claw.common.network.api.ApiService
import com.peldavo.claw.common.network.api.PublicAgentTemplate
import com.peldavo.claw.pages.tasks.model.TodoItem
import com.peldavo.claw.pages.tasks.model.TodoStatus
import com.peldavo.claw.pages.tasks.model.TodoType

class RealApiService : ApiService {

    override suspend fun sendFriendRequest(
        userId: String,
        friendId: String,
        message: String,
        source: String
    ) {
        // A blank message is sent as null, and a blank source falls back to "search".
        getBackend().sendFriendRequest(
            SendFriendRequest(
                userId = userId,
                friendUserId = friendId,
                applyMessage = message.trim().ifBlank { null },
                source = source.trim().ifBlank { "search" }
            )
        ).ensureSuccess()
    }

    override suspend fun sendFriendRequestByPhone(
        userId: String,
        phone: String,
        message: String,
        source: String
    ) {
        val normalizedPhone = phone.trim()
        // The phone is trimmed, then resolved to a user id before any request is made. If no user
        // matches, this throws with the localized not-found text, so nothing is sent.
        val searched = getBackend().searchUser(SearchUserRequest(requester = userId, phone = normalizedPhone))
            .requireData()
            .toUserSearchResult(userId)
            ?: throw IllegalStateException(L10n.text(R.string.pages_friendadd_user_not_found_subtitle))
        getBackend().sendFriendRequest(
            SendFriendRequest(
                userId = userId,
                friendUserId = searched.userId,
                applyMessage = message.trim().ifBlank { null },
                source = source.trim().ifBlank { "search" }
            )
        ).ensureSuccess()
    }

    /**
     * Unlike the apply message, a blank remark is sent as an empty string, not null.
     */
    override suspend fun updateFriendRemark(userId: String, friendId: String, remark: String) {
        getBackend().updateFriendRemark(
            UpdateFriendRemarkRequest(
                userId = userId,
                friendUserId = friendId,
                remark = remark.trim()
            )
        ).ensureSuccess()
    }

    override suspend fun getTodos(
        userId: String,
        status: TodoStatus?,
        type: TodoType?
    ): List<TodoItem> =
        getBackend().getTodos(
            GetTodosRequest(
                userId = userId,
                status = status?.code,
                todoType = type?.value
            )
        ).requireData()
            .orEmpty()
            .map { it.toTodoItem() }
            .sortedByDescending { it.createdAt }

    override suspend fun handleTodo(userId: String, todoId: String, action: String) {
        getBackend().handleTodo(HandleTodoRequest(userId = userId, todoId = todoId, action = action)).ensureSuccess()
    }

    override suspend fun deleteTodo(userId: String, todoId: String) {
        getBackend().deleteTodo(DeleteTodoRequest(userId = userId, todoId = todoId)).ensureSuccess()
    }

    override suspend fun getPendingTodoCount(userId: String): Int =
        getBackend().getPendingTodoCount(UserIdRequest(userId)).requireData()

    override suspend fun deleteLobster(userId: String, lobsterId: String) {
        getBackend().deleteLobster(DeleteLobsterRequest(userId = userId, lobsterId = lobsterId)).ensureSuccess()
    }

    override suspend fun deleteFriend(userId: String, friendId: String) {
        getBackend().deleteFriend(DeleteFriendRequest(userId = userId, friendUserId = friendId)).ensureSuccess()
    }

    // Pages through the public agent list, 100 per page and at most 10 pages,
    // stopping early at an empty or short page; duplicates by id are dropped.
    override suspend fun getPublicAgents(categoryName: String): List<PublicAgentTemplate> {
        // A blank category is passed as null, not as an empty string.
        val selectedCategory = categoryName.trim().ifBlank { null }
        var currentPage = 1
        var result = getBackend().getPublicAgentList(
            page = currentPage,
            pageSize = 100,
            category = selectedCategory
        ).requireData().toPublicAgents()

        val accumulated = mutableListOf<PublicAgentTemplate>()
        while (result.isNotEmpty()) {
            accumulated += result
            // The page-10 check stops even after a full page, so at most 10 × 100 = 1,000 entries
            // are gathered before de-duplication.
            if (result.size < 100 || currentPage >= 10) {
                break
            }
            currentPage += 1
            result = getBackend().getPublicAgentList(
                page = currentPage,
                pageSize = 100,
                category = selectedCategory
            ).requireData().toPublicAgents()
        }
        // distinctBy keeps the first entry for each id and preserves page order.
        return accumulated.distinctBy { it.id }
    }

}
