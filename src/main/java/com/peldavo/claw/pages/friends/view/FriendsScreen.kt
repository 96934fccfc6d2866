package com.peldavo.claw.pages.friends.view

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.viewmodel.compose.viewModel
import com.peldavo.claw.common.base.PageWrapper
import com.peldavo.claw.common.lifecycle.LifecycleStartedPollingEffect
import com.peldavo.claw.features.auth.AuthState
import com.peldavo.claw.pages.friends.viewmodel.FriendsViewModel

/**
 * 通讯录主页（`pages/contacts` 与 `pages/friends`）：入口区（新朋友、群聊）、我的好友列表、底部主标签栏。
 * 登录后进入页面即刷新，之后每次回到前台刷新，并在前台时定时轮询（新朋友角标）。
 */
@Composable
fun FriendsScreen(viewModel: FriendsViewModel = viewModel()) {
    val hasSession = AuthState.hasSession()
    val lifecycleOwner = LocalLifecycleOwner.current
    DisposableEffect(lifecycleOwner, hasSession) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME && hasSession) {
                viewModel.refresh()
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        LifecycleObserverDisposable(lifecycleOwner, observer)
    }
    LifecycleStartedPollingEffect(
        hasSession,
        enabled = hasSession,
        startWithDelay = true,
        nextDelayMs = FriendsScreenPollIntervalMillis,
    ) {
        viewModel.refresh(showLoading = false)
    }

    PageWrapper(viewModel) {
        FriendsScreenContent(
            hasSession = hasSession,
            friends = viewModel.friends,
            pendingRequests = viewModel.pendingFriendRequests,
        )
    }
}
