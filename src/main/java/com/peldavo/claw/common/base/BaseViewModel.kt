/*
 * Gives view models shared loading and error handling. launch runs a block in viewModelScope,
 * raises both isLoading and GlobalLoadingState while it runs, and turns a failure into a message
 * on errorMessage before calling onError. A 401 produces no message, and network failures map to
 * one localized text. That text is shown at most once per 5 seconds across all instances, because
 * the timestamp lives in the companion object.
 */
package com.peldavo.claw.common.base

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.peldavo.claw.R
import com.peldavo.claw.common.i18n.L10n
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import retrofit2.HttpException
import java.net.ConnectException
import java.net.NoRouteToHostException
import java.net.SocketTimeoutException
import java.net.UnknownHostException

abstract class BaseViewModel : ViewModel() {
    private val _isLoading = MutableStateFlow(false)

    val isLoading: StateFlow<Boolean> = _isLoading.asStateFlow()

    /**
     * No replay or buffer: a message emitted while nothing collects is dropped, not kept for a
     * later collector.
     */
    private val _errorMessage = MutableSharedFlow<String>()

    val errorMessage: SharedFlow<String> = _errorMessage.asSharedFlow()

    /**
     * emit suspends, so it runs in its own coroutine and this method can be called from ordinary
     * code.
     */
    fun emitError(message: String) {
        viewModelScope.launch { _errorMessage.emit(message) }
    }

    protected fun <T> launch(
        showLoading: Boolean = true,
        block: suspend () -> T,
        onSuccess: (T) -> Unit = {},
        onError: (Throwable) -> Unit = {},
    ) {
        viewModelScope.launch {
            if (showLoading) {
                _isLoading.value = true
                GlobalLoadingState.show()
            }
            try {
                // onSuccess runs inside the try, so an exception it throws also takes the error
                // path.
                onSuccess(block())
            } catch (throwable: Exception) {
                // Only this scope's own cancellation is passed on; a block's timeout still reaches
                // onError (the splash fallback relies on it).
                if (throwable is CancellationException && !isActive) throw throwable
                // Only Exception is caught; an Error thrown by the block still propagates.
                val message = normalizeErrorMessage(throwable)
                // A blank message, as for 401, emits nothing, but onError still runs.
                if (message.isNotBlank() && !shouldSuppressError(message)) {
                    _errorMessage.emit(message)
                }
                onError(throwable)
            } finally {
                // Runs on success, failure and cancellation, so the loading flags are always
                // reset.
                if (showLoading) {
                    _isLoading.value = false
                    GlobalLoadingState.hide()
                }
            }
        }
    }

    /**
     * Checked in order: 401 gives "", network failure gives the network text, then the trimmed own
     * message, then the cause's. E.g. an exception with no message whose cause says " closed "
     * yields "closed"; with neither, the unknown text plus "(IllegalStateException)".
     */
    private fun normalizeErrorMessage(error: Throwable): String {
        if (isUnauthorizedError(error)) return ""
        if (isNetworkError(error)) return L10n.text(R.string.common_error_network)
        val direct = error.message?.trim()
        if (!direct.isNullOrEmpty()) return direct
        val cause = error.cause?.message?.trim()
        if (!cause.isNullOrEmpty()) return cause
        return "${L10n.text(R.string.common_error_unknown)} (${error.javaClass.simpleName})"
    }

    /**
     * Walks the whole cause chain, matching by type or by lowercased message, e.g.
     * IOException("Failed to connect to host") matches "failed to connect".
     */
    private fun isNetworkError(error: Throwable?): Boolean {
        var current: Throwable? = error
        while (current != null) {
            when (current) {
                is UnknownHostException,
                is SocketTimeoutException,
                is ConnectException,
                is NoRouteToHostException,
                -> return true
            }
            val message = current.message.orEmpty().lowercase()
            if (
                message.contains("unable to resolve host") ||
                message.contains("failed to connect") ||
                message.contains("timeout") ||
                message.contains("network is unreachable") ||
                message.contains("connection refused")
            ) {
                return true
            }
            current = current.cause
        }
        return false
    }

    /**
     * A 401 at any depth counts, either as a retrofit HttpException code or as text in a
     * lowercased message.
     */
    private fun isUnauthorizedError(error: Throwable?): Boolean {
        var current: Throwable? = error
        while (current != null) {
            if (current is HttpException && current.code() == 401) return true
            val message = current.message.orEmpty().lowercase()
            if (message.contains("http 401") || message.contains("unauthorized")) return true
            current = current.cause
        }
        return false
    }

    /**
     * Only the network message is debounced. A suppressed call does not move the timestamp: shown
     * at 0 ms, suppressed at 3000, shown again at 6000.
     */
    private fun shouldSuppressError(message: String): Boolean {
        if (message != L10n.text(R.string.common_error_network)) return false
        synchronized(errorLock) {
            val now = System.currentTimeMillis()
            if (now - lastNetworkErrorToastAt < NETWORK_ERROR_TOAST_DEBOUNCE_MS) return true
            lastNetworkErrorToastAt = now
        }
        return false
    }

    companion object {
        /**
         * Lock for the shared timestamp, since launches of every view model reach it.
         */
        private val errorLock = Any()
        private var lastNetworkErrorToastAt = 0L
        private const val NETWORK_ERROR_TOAST_DEBOUNCE_MS = 5_000L
    }
}
