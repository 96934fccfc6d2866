package com.peldavo.claw.pages.chat.viewmodel

// Tries each peer id in turn and stops at the first request that succeeds.
internal suspend fun ChatViewModel.sendFriendVerificationRequest(
    peerIds: List<String>,
    fromUserId: String
) {
    var lastError: Throwable? = null
    for (peerId in peerIds) {
        runCatching {
            api.sendFriendRequest(
                userId = fromUserId,
                friendId = peerId,
                source = "chat"
            )
        }.onSuccess { return }
            .onFailure { error -> lastError = error }
    }
    // An empty peer list tries nothing and throws the fallback; otherwise the last failure is
    // rethrown.
    throw lastError ?: IllegalStateException("send friend verification failed")
}
