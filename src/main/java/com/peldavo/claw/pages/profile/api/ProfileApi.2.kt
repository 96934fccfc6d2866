package com.peldavo.claw.pages.profile.api

private fun String.requiresAvatarUpload(): Boolean = when {
    isBlank() -> false
    trim().startsWith("content://", ignoreCase = true) -> true
    trim().startsWith("file://", ignoreCase = true) -> true
    trim().startsWith("/") -> true
    else -> false
}
