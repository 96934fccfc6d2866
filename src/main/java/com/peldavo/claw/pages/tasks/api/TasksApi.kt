package com.peldavo.claw.pages.tasks.api

import com.peldavo.claw.common.base.BaseApi
import com.peldavo.claw.common.network.api.ApiProvider
import com.peldavo.claw.common.storage.FeatureMockRepository
import com.peldavo.claw.pages.tasks.model.LobsterTask
import com.peldavo.claw.pages.tasks.model.TodoItem
import com.peldavo.claw.pages.tasks.model.TodoStatus
import com.peldavo.claw.pages.tasks.model.TodoType
import java.time.Instant
import java.util.UUID

/** 本地内存 Todo */
private val localTodos = mutableListOf<LocalTodoRecord>()

class TasksApi : BaseApi() {
    suspend fun getTodos(
        userId: String,
        status: TodoStatus? = null,
        type: TodoType? = null
    ): List<TodoItem> = call {
        val remote = ApiProvider.apiService.getTodos(userId, status, type)
        val local = localTodos.filter { it.userId == userId }
            .map { it.todo }
            .filter { todo ->
                (status == null || todo.status == status) &&
                    (type == null || todo.type == type)
            }
        (local + remote).sortedByDescending { it.createdAt }
    }

    suspend fun handleTodo(userId: String, todoId: String, action: String): Unit = call {
        val index = localTodos.indexOfFirst { it.userId == userId && it.todo.id == todoId }
        if (index >= 0) {
            val current = localTodos[index]
            // Matching ignores case. "Reject" or "ignore" gives IGNORED, and any other action,
            // such as "accept", gives COMPLETED. completedAt is stamped in both cases.
            val nextStatus = when (action.lowercase()) {
                "reject", "ignore" -> TodoStatus.IGNORED
                else -> TodoStatus.COMPLETED
            }
            localTodos[index] = current.copy(
                todo = current.todo.copy(
                    status = nextStatus,
                    completedAt = Instant.now().toString()
                )
            )
            return@call
        }

        ApiProvider.apiService.handleTodo(userId, todoId, action)
    }

    suspend fun deleteTodo(userId: String, todoId: String): Unit = call {
        // removeAll returns true when any record matched, and the remote delete runs only when
        // none did.
        val removed = localTodos.removeAll { it.userId == userId && it.todo.id == todoId }
        if (!removed) {
            ApiProvider.apiService.deleteTodo(userId, todoId)
        }
    }

    suspend fun getPendingCount(userId: String): Int = call {
        val remoteCount = ApiProvider.apiService.getPendingTodoCount(userId)
        val localCount = localTodos.count {
            it.userId == userId && it.todo.status == TodoStatus.PENDING
        }
        // Adds the two sources, so 3 remote plus 2 local pending gives 5.
        remoteCount + localCount
    }

    suspend fun createTodo(userId: String, title: String, deadline: String = ""): Unit = call {
        // A title that is blank after trimming is silently dropped.
        if (title.trim().isNotBlank()) {
            val todo = TodoItem(
                id = "todo_local_${UUID.randomUUID().toString().replace("-", "").take(10)}",
                title = title.trim(),
                description = "",
                content = title.trim(),
                type = TodoType.SYSTEM_NOTICE,
                status = TodoStatus.PENDING,
                userId = userId,
                relatedId = "",
                deadline = deadline,
                createdAt = Instant.now().toString()
            )
            localTodos.add(LocalTodoRecord(userId = userId, todo = todo))
        }
    }

    suspend fun getTodoById(userId: String, todoId: String): TodoItem? = call {
        // Falls back to the unfiltered remote list and returns null if neither source has the id.
        localTodos.firstOrNull { it.userId == userId && it.todo.id == todoId }?.todo
            ?: ApiProvider.apiService.getTodos(userId).firstOrNull { it.id == todoId }
    }

    suspend fun getTasks(): List<LobsterTask> = call {
        FeatureMockRepository.listTasks()
    }

    suspend fun getTask(taskId: String): LobsterTask? = call {
        FeatureMockRepository.getTask(taskId)
    }

    // Unlike createTodo, this adds the task without checking for a blank title.
    suspend fun createTask(title: String, prompt: String): LobsterTask = call {
        FeatureMockRepository.addTask(title.trim(), prompt.trim())
    }

    suspend fun toggleTaskStatus(taskId: String): LobsterTask? = call {
        FeatureMockRepository.toggleTaskStatus(taskId)
    }

    suspend fun deleteTask(taskId: String): Unit = call {
        FeatureMockRepository.deleteTask(taskId)
    }
}
