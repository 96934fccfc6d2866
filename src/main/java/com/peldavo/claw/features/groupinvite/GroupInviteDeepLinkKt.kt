/*
 * Helpers for GroupInviteDeepLink: detecting clips tagged as app-copied, and picking the first
 * non-blank value among alternative query parameter names.
 */
@file:JvmName("GroupInviteDeepLinkKt")

package com.peldavo.claw.features.groupinvite

import android.content.ClipData
import android.net.Uri

private const val GroupInviteClipboardSourceKey = "com.peldavo.claw.group_invite.source"

private const val GroupInviteClipboardSourceInternal = "internal"

internal fun ClipData.isInternalGroupInviteClipboard(): Boolean {
    return description.extras?.getString(GroupInviteClipboardSourceKey).orEmpty() == GroupInviteClipboardSourceInternal
}

/**
 * Returns an empty string when every named parameter is absent or blank.
 */
internal fun Uri.firstNonBlankQueryParameter(vararg names: String): String {
    return names
        .asSequence()
        .map { name -> getQueryParameter(name).orEmpty().trim() }
        .firstOrNull { it.isNotBlank() }
        .orEmpty()
}
