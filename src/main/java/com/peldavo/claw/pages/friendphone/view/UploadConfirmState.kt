package com.peldavo.claw.pages.friendphone.view

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

/**
 * 控制上传确认弹窗。
 *
 * 当前未上传通讯录时展示。
 */
private val UploadConfirmState: () -> MutableState<Boolean> = { mutableStateOf(false) }
