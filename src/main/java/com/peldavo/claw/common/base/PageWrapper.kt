/*
 * Draws the given content inside a Box and, alongside it, shows each message the view model emits
 * on errorMessage as a short toast.
 */
package com.peldavo.claw.common.base

import android.widget.Toast
import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import com.peldavo.claw.common.ui.UniClawToast

/**
 * 页面容器：监听 errorMessage 弹 Toast。
 */
@Composable
fun PageWrapper(
    viewModel: BaseViewModel,
    modifier: Modifier = Modifier,
    content: @Composable () -> Unit,
) {
    val context = LocalContext.current
    Box(modifier = modifier) {
        content()
    }
    // Keyed on viewModel, so collection stops when this leaves composition and restarts if a
    // different view model is passed.
    LaunchedEffect(viewModel) {
        viewModel.errorMessage.collect { msg ->
            UniClawToast.show(context, msg, Toast.LENGTH_SHORT)
        }
    }
}
