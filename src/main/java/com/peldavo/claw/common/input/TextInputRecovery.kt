/*
 * Recovers the soft keyboard's input connection after focus loss. The suspend helper forces focus
 * off and waits, so a caller can refocus afterwards; the composable observes the lifecycle,
 * clearing focus on stop and restarting input on the view at the next resume.
 */
package com.peldavo.claw.common.input

import android.content.Context
import android.view.View
import android.view.inputmethod.InputMethodManager
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import kotlinx.coroutines.delay

suspend fun rebuildTextInputConnection(
    focusManager: FocusManager,
    delayMs: Long = 60L
) {
    focusManager.clearFocus(force = true)
    // Negative delays clamp to zero, so -5 waits 0 ms.
    delay(delayMs.coerceAtLeast(0L))
}

@Composable
fun GlobalTextInputRecoveryEffect() {
    val lifecycleOwner = LocalLifecycleOwner.current
    val focusManager = LocalFocusManager.current
    val view = LocalView.current
    // Shared between callbacks so the restart runs only on a resume that follows a stop.
    val pendingResumeRecovery = remember { mutableStateOf(false) }

    DisposableEffect(lifecycleOwner, view) {
        // Drop focus when the app stops and restart the IME connection once it resumes.
        val observer = LifecycleEventObserver { _, event ->
            when (event) {
                Lifecycle.Event.ON_STOP -> {
                    focusManager.clearFocus(force = true)
                    pendingResumeRecovery.value = true
                }

                Lifecycle.Event.ON_RESUME -> {
                    if (!pendingResumeRecovery.value) return@LifecycleEventObserver
                    pendingResumeRecovery.value = false
                    // Posting defers the restart until after the resume callback returns.
                    view.post {
                        val inputMethodManager =
                            view.context.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager
                        // A failed cast yields null and skips the call; runCatching swallows any
                        // thrown exception.
                        runCatching { inputMethodManager?.restartInput(view) }
                    }
                }

                else -> Unit
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        // Runs on disposal or key change, so observers never accumulate.
        onDispose { lifecycleOwner.lifecycle.removeObserver(observer) }
    }
}
