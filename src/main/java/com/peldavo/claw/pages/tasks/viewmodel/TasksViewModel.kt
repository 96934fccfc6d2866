/*
 * Holds the tasks page's to-dos, tasks and friend requests as Compose state, loads them through
 * TasksApi and mirrors them to a per-user JSON cache. refresh clears everything when there is no
 * session. Otherwise it fills empty state from the cache, then loads all four data sets in one
 * background block and applies and saves the result as a single snapshot. Most actions call the
 * API and then run refresh again. deleteTodo edits the local list and saves it instead. Accepting
 * a friend request also registers a pending direct conversation and stores a chat route that the
 * UI takes once.
 */
package com.peldavo.claw.pages.tasks.viewmodel

import android.net.Uri
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.peldavo.claw.R
import com.peldavo.claw.common.base.BaseViewModel
import com.peldavo.claw.common.i18n.L10n
import com.peldavo.claw.common.storage.ApiCacheManager
import com.peldavo.claw.features.auth.AuthState
import com.peldavo.claw.pages.conversationlist.model.ConversationType
import com.peldavo.claw.pages.conversationlist.model.ConversationUiSync
import com.peldavo.claw.pages.friends.model.ContactsTabBadgeSync
import com.peldavo.claw.pages.tasks.api.TasksApi
import com.peldavo.claw.pages.tasks.model.LobsterTask
import com.peldavo.claw.pages.tasks.model.TodoItem
import com.peldavo.claw.pages.tasks.model.TodoStatus
import com.peldavo.claw.pages.tasks.model.TodoType
import com.google.gson.Gson

class TasksViewModel(private val api: TasksApi = TasksApi()) : BaseViewModel() {
    private val gson = Gson()

    /**
     * All state fields have private setters, so only this class's methods change what the page
     * observes.
     */
    var todos by mutableStateOf<List<TodoItem>>(emptyList()); private set
    var tasks by mutableStateOf<List<LobsterTask>>(emptyList()); private set
    var pendingCount by mutableStateOf(0); private set
    var showCompleted by mutableStateOf(true); private set
    var activeTab by mutableStateOf(SubTab.TODOS); private set
    var pendingFriendRequests by mutableStateOf<List<TodoItem>>(emptyList()); private set
    var handledFriendRequests by mutableStateOf<List<TodoItem>>(emptyList()); private set
    /**
     * Set only after an accepted friend request. popPendingFriendChatRoute clears it.
     */
    var pendingFriendChatRoute by mutableStateOf<String?>(null); private set

    fun updateShowCompleted(value: Boolean) { showCompleted = value }
    fun switchTab(tab: SubTab) { activeTab = tab }

    fun refresh() {
        // Without a session all lists are emptied and the contacts badge is zeroed, so no earlier
        // user's data stays on screen.
        if (!AuthState.hasSession()) {
            todos = emptyList()
            tasks = emptyList()
            pendingCount = 0
            pendingFriendRequests = emptyList()
            handledFriendRequests = emptyList()
            pendingFriendChatRoute = null
            ContactsTabBadgeSync.setPendingFriendRequestCount(0)
            return
        }
        // The cached snapshot is shown while the network load runs, and onSuccess then replaces
        // it. If the load fails, the cached data stays.
        restoreTasksCacheIfNeeded()
        launch(
            block = {
                val loadedUserId = AuthState.userId()
                val loadedTodos = api.getTodos(loadedUserId)
                val loadedPendingCount = api.getPendingCount(loadedUserId)
                val loadedTasks = api.getTasks()
                val requests = api.getTodos(loadedUserId, type = TodoType.FRIEND_REQUEST)
                FriendRequestsSnapshot(
                    loadedTodos,
                    loadedPendingCount,
                    loadedTasks,
                    requests.filter { it.status == TodoStatus.PENDING },
                    requests.filter { it.status != TodoStatus.PENDING }.sortedByDescending { it.createdAt },
                )
            },
            onSuccess = {
                applyTasksSnapshot(it)
                persistTasksCache()
            },
        )
    }

    private fun restoreTasksCacheIfNeeded() {
        // The cache is restored only when all four lists are empty, so data already loaded is not
        // overwritten. pendingCount is not part of this check.
        if (todos.isNotEmpty() || tasks.isNotEmpty() || pendingFriendRequests.isNotEmpty() || handledFriendRequests.isNotEmpty()) return
        val userId = AuthState.userId()
        val cached = ApiCacheManager.getTasksCache(userId)
        if (cached.isBlank()) return
        // A blank cache or JSON that fails to parse leaves the state unchanged.
        val snapshot = runCatching { gson.fromJson(cached, FriendRequestsSnapshot::class.java) }.getOrNull() ?: return
        applyTasksSnapshot(snapshot)
    }

    private fun applyTasksSnapshot(snapshot: FriendRequestsSnapshot) {
        todos = snapshot.todoList
        pendingCount = snapshot.pendingCount
        tasks = snapshot.taskList
        pendingFriendRequests = snapshot.pendingRequests
        handledFriendRequests = snapshot.historyRequests
        // The badge follows the pending list's size; for example, three pending requests give a
        // badge of 3.
        ContactsTabBadgeSync.setPendingFriendRequestCount(pendingFriendRequests.size)
    }

    private fun persistTasksCache() {
        val userId = AuthState.userId()
        // Nothing is cached when the user id is blank.
        if (userId.isBlank()) return
        // If serialization throws, the save is skipped without an error.
        val json = runCatching {
            gson.toJson(
                FriendRequestsSnapshot(
                    todoList = todos,
                    pendingCount = pendingCount,
                    taskList = tasks,
                    pendingRequests = pendingFriendRequests,
                    historyRequests = handledFriendRequests,
                    cachedAt = System.currentTimeMillis(),
                ),
            )
        }.getOrNull() ?: return
        ApiCacheManager.saveTasksCache(userId, json)
    }

    fun refreshFriendRequests() { refresh() }
    /**
     * Returns the stored route and clears it, so a second call returns null until another request
     * is accepted.
     */
    fun popPendingFriendChatRoute(): String? = pendingFriendChatRoute.also { pendingFriendChatRoute = null }

    fun handleTodo(todoId: String, action: String) {
        if (!AuthState.hasSession()) return
        // Positional arguments to launch: showLoading false, the API call, then refresh on
        // success.
        launch(false, { api.handleTodo(AuthState.userId(), todoId, action) }, { refresh() })
    }

    fun handleFriendRequest(todoId: String, action: String) {
        if (!AuthState.hasSession()) return
        // The normalized form is used only for the "accept" check. The API receives the action as
        // given, so " Accept " sends " Accept " but still takes the accept branch.
        val normalizedAction = action.trim().lowercase()
        // The request is looked up before launching because refresh replaces
        // pendingFriendRequests. If the id is not pending, no conversation or route is created.
        val request = pendingFriendRequests.firstOrNull { it.id == todoId }
        launch(
            showLoading = false,
            block = { api.handleTodo(AuthState.userId(), todoId, action) },
            onSuccess = {
                if (normalizedAction == "accept") {
                    request?.let {
                        registerPendingDirectConversation(it)
                        pendingFriendChatRoute = buildFriendChatRoute(it)
                    }
                }
                refresh()
            },
        )
    }

    private fun registerPendingDirectConversation(request: TodoItem) {
        val userId = request.relatedUserId.trim()
        if (userId.isBlank()) return
        // The title falls back from nickname to user code to user id. For example, a blank
        // nickname with code "X7" gives "X7".
        val nickname = request.relatedUserNickname.trim().ifBlank { request.relatedUserCode.trim() }.ifBlank { userId }
        ConversationUiSync.registerPendingConversation(
            conversationId = userId,
            conversationType = ConversationType.LOBSTER,
            title = nickname,
            avatar = request.relatedUserAvatar,
            rawConversationId = "C2Cuser_" + userId,
            lastMessage = L10n.text(R.string.pages_tasks_friend_added_last_message),
        )
    }

    private fun buildFriendChatRoute(request: TodoItem): String? {
        val userId = request.relatedUserId.trim()
        if (userId.isBlank()) return null
        val nickname = request.relatedUserNickname.trim().ifBlank { request.relatedUserCode.trim() }.ifBlank { userId }
        // Both parts are URL-encoded. For example, user id "a b" with nickname "Ann" gives
        // pages/chat/a%20b/<LOBSTER value>/Ann.
        return "pages/chat/${Uri.encode(userId)}/${ConversationType.LOBSTER.value}/${Uri.encode(nickname)}"
    }

    /**
     * The local list is updated rather than calling refresh. pendingCount is recounted from the
     * remaining to-dos, so it reflects only what is loaded here.
     */
    fun deleteTodo(todoId: String) {
        if (!AuthState.hasSession()) return
        launch(
            showLoading = false,
            block = { api.deleteTodo(AuthState.userId(), todoId) },
            onSuccess = {
                todos = todos.filter { it.id != todoId }
                pendingCount = todos.count { it.status == TodoStatus.PENDING }
                persistTasksCache()
            },
        )
    }

    fun createTodo(title: String, deadline: String = "") {
        if (!AuthState.hasSession()) return
        val trimmed = title.trim()
        // A blank title sends no request. The title and deadline are trimmed before sending.
        if (trimmed.isBlank()) return; launch(false, { api.createTodo(AuthState.userId(), trimmed, deadline.trim()) }, { refresh() })
    }
    fun getTodo(todoId: String, onResult: (TodoItem?) -> Unit) {
        // Without a session the callback runs at once with null.
        if (!AuthState.hasSession()) return onResult(null)
        // The fourth launch argument handles failure, so the caller gets null instead of no
        // callback.
        launch(false, { api.getTodoById(AuthState.userId(), todoId) }, onResult, { onResult(null) })
    }
    /**
     * Unlike the to-do methods, the task methods from here on check no session before calling the
     * API.
     */
    fun getTask(taskId: String, onResult: (LobsterTask?) -> Unit) { launch(false, { api.getTask(taskId) }, onResult, { onResult(null) }) }
    fun createTask(title: String, prompt: String) { val trimmed = title.trim(); if (trimmed.isBlank()) return; launch(false, { api.createTask(trimmed, prompt.trim()) }, { refresh() }) }
    fun toggleTaskStatus(taskId: String) { launch(false, { api.toggleTaskStatus(taskId) }, { refresh() }) }
    fun deleteTask(taskId: String) { launch(false, { api.deleteTask(taskId) }, { refresh() }) }
    enum class SubTab { TODOS, TASKS }
}
