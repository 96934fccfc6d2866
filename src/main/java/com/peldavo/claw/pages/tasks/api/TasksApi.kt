package com.peldavo.claw.pages.tasks.api

/** 本地内存 Todo */
private val localTodos = mutableListOf<LocalTodoRecord>()
