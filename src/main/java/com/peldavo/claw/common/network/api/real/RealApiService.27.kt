package com.peldavo.claw.common.network.api.real

import com.peldavo.claw.common.network.api.ApiService
import com.peldavo.claw.common.network.im.IMClient
import com.peldavo.claw.features.auth.AuthState

class RealApiService : ApiService {

    // Logs in to IM with the saved session, fetching a new user sig when none is stored
    // or when the stored one is rejected as illegal.
    private suspend fun ensureImSessionReady() {
        if (!AuthState.hasSession()) return

        val userId = AuthState.userId().trim()
        if (userId.isBlank()) return

        var userSig = AuthState.userSig().trim()
        if (userSig.isBlank()) {
            // A failed fetch becomes blank, so the method returns below without logging in.
            userSig = runCatching { getUserSig(userId) }.getOrDefault("")
            if (userSig.isNotBlank()) {
                // The current token is kept and only the sig is replaced.
                AuthState.saveSession(AuthState.token(), userId, userSig)
            }
        }
        if (userSig.isBlank()) return

        val firstAttempt = runCatching { IMClient.login(userId, userSig) }
        // A successful login returns here; any failure other than an illegal user sig ends
        // silently, with no retry.
        val firstError = firstAttempt.exceptionOrNull() ?: return
        if (!firstError.isIllegalUserSigError()) return

        val refreshedUserSig = runCatching { getUserSig(userId) }.getOrDefault("")
        if (refreshedUserSig.isBlank()) return
        AuthState.saveSession(AuthState.token(), userId, refreshedUserSig)
        // Only one refresh is tried, and a second login failure is swallowed.
        runCatching { IMClient.login(userId, refreshedUserSig) }
    }

    private data class LocalProfilePatch(
        val displayUserCode: String? = null,
        val phone: String? = null,
        val email: String? = null,
        val userIdChangesRemaining: Int? = null
    )

    private companion object
}
