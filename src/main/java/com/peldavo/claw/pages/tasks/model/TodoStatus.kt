package com.peldavo.claw.pages.tasks.model

/**
 * Todo 状态
 */
enum class TodoStatus(val code: Int) {
    PENDING(0),
    COMPLETED(1),
    IGNORED(2),
    EXPIRED(3);

    companion object {
        /**
         * Unknown codes, such as 7, fall back to PENDING.
         */
        fun from(code: Int): TodoStatus =
            entries.firstOrNull { it.code == code } ?: PENDING
    }
}
