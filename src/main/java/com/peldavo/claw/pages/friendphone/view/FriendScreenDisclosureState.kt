package com.peldavo.claw.pages.friendphone.view

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

/**
 * 控制是否展示“通讯录权限说明”。
 */
private val FriendScreenDisclosureState: () -> MutableState<Boolean> = { mutableStateOf(false) }
