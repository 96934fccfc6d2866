/*
 * Holds Compose state for a feedback screen: it fetches the feedback categories and submits a
 * chosen category, description and image URIs to the API. Both requests go through
 * BaseViewModel.launch with showLoading off, and their success and error callbacks update the
 * observable fields. Each request has its own in-progress flag that blocks overlapping calls. A
 * successful submit sets submitSuccess, which stays set until consumeSubmitSuccess is called.
 */
package com.peldavo.claw.pages.settings.viewmodel

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.peldavo.claw.R
import com.peldavo.claw.common.base.BaseViewModel
import com.peldavo.claw.common.i18n.L10n
import com.peldavo.claw.common.network.api.ApiProvider
import com.peldavo.claw.common.network.api.UserFeedbackSubmitRequest
import com.peldavo.claw.features.auth.AuthState

class UserFeedbackViewModel : BaseViewModel() {
    var feedbackTypes by mutableStateOf<List<String>>(emptyList())
        private set

    var feedbackTypesLoading by mutableStateOf(false)
        private set

    var feedbackTypesError by mutableStateOf("")
        private set

    var submitting by mutableStateOf(false)
        private set

    var submitSuccess by mutableStateOf(false)
        private set

    var submitMessage by mutableStateOf("")
        private set

    fun loadFeedbackTypes() {
        // Ignores repeat calls while a fetch is running, so taps during loading start no second
        // request.
        if (feedbackTypesLoading) {
            return
        }
        feedbackTypesLoading = true
        feedbackTypesError = ""
        launch(
            showLoading = false,
            block = { ApiProvider.apiService.getUserFeedbackTypes() },
            onSuccess = { types ->
                val normalized = types.map { it.trim() }
                    .filter { it.isNotBlank() }
                feedbackTypes = normalized.ifEmpty { defaultFeedbackTypes() }
                feedbackTypesLoading = false
            },
            onError = {
                feedbackTypes = defaultFeedbackTypes()
                feedbackTypesError = L10n.text(R.string.pages_feedback_types_failed)
                feedbackTypesLoading = false
            }
        )
    }

    fun submit(feedbackType: String, description: String, imageUris: List<String>) {
        if (submitting) {
            return
        }
        // The session check runs before field validation, so a logged-out user sees the login hint
        // even when the form is empty.
        if (!AuthState.hasSession()) {
            emitError(L10n.text(R.string.pages_conversationlist_need_login_hint))
            return
        }

        val normalizedType = feedbackType.trim()
        if (normalizedType.isBlank()) {
            emitError(L10n.text(R.string.pages_feedback_type_required))
            return
        }
        val normalizedDescription = description.trim()
        if (normalizedDescription.isBlank()) {
            emitError(L10n.text(R.string.pages_feedback_description_required))
            return
        }

        // Set before launching and cleared in both callbacks; the error path leaves submitSuccess
        // and submitMessage unchanged.
        submitting = true
        launch(
            showLoading = false,
            block = {
                ApiProvider.apiService.submitUserFeedback(
                    UserFeedbackSubmitRequest(
                        AuthState.userId(),
                        normalizedType,
                        normalizedDescription,
                        imageUris
                    )
                )
            },
            onSuccess = { response ->
                submitMessage = response.successMessage.ifBlank {
                    // A blank server message falls back to the localized success text.
                    L10n.text(R.string.pages_feedback_submit_success)
                }
                submitSuccess = true
                submitting = false
            },
            onError = {
                submitting = false
            }
        )
    }

    /**
     * The UI calls this after handling a success; otherwise submitSuccess stays true and the next
     * read repeats it.
     */
    fun consumeSubmitSuccess() {
        submitSuccess = false
    }

    // Used when the server returns no usable types or the request fails
    private fun defaultFeedbackTypes(): List<String> = listOf(
        "功能建议",
        "问题反馈",
        "体验优化",
        "agent质量"
    )
}
