/*
 * Shows a full-screen launch image inside PageWrapper and turns the view model's pending route
 * into navigation. The route is collected in a lifecycle-aware way, and each new non-null value
 * goes to RouterManager.navigateSafely. Only a successful navigation calls onNavigated to consume
 * the route.
 */
package com.peldavo.claw.pages.splash.view

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.peldavo.claw.R
import com.peldavo.claw.common.base.PageWrapper
import com.peldavo.claw.common.log.Logger
import com.peldavo.claw.common.router.RouterManager
import com.peldavo.claw.pages.splash.viewmodel.SplashViewModel

private const val TAG = "SplashScreen"

/**
 * 开屏主入口。
 *
 * 职责：
 * 1. 承接 SplashViewModel 的导航事件，统一通过 RouterManager 执行跳转并消费 navigateTo。
 * 2. 负责开屏 UI 渲染。
 */
@Composable
fun SplashScreen(
    model: SplashViewModel = viewModel(),
) {
    val navigateTo by model.navigateTo.collectAsStateWithLifecycle()

    // Keyed on the route, so the effect runs again only when the value changes. A route that
    // failed stays set and is not retried until it changes.
    LaunchedEffect(navigateTo) {
        // Null means no navigation is pending.
        val route = navigateTo ?: return@LaunchedEffect
        Logger.d(TAG, "splash consume navigate route=$route")
        val success = RouterManager.navigateSafely(route, "pages/splash")
        if (success) {
            model.onNavigated()
        } else {
            Logger.e(TAG, "splash navigate failed route=$route")
        }
    }

    PageWrapper(viewModel = model) {
        // FillBounds stretches the art to the whole screen and ignores its aspect ratio.
        Image(
            painter = painterResource(id = R.drawable.pages_splash_launch_art),
            contentDescription = stringResource(id = R.string.common_app_name),
            modifier = Modifier.fillMaxSize(),
            contentScale = ContentScale.FillBounds,
        )
    }
}
