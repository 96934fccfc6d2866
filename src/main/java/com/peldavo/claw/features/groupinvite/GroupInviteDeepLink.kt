/*
 * Recognizes group invite links from launch intents and the clipboard, builds the web, deep-link
 * and in-app route forms of those links, and decides when a captured invite should open the join
 * dialog. Captured invites are parsed into a payload and parked in AuthState as a pending invite,
 * and showPendingInviteDialogIfPossible later hands it to GroupInviteDialogController once a
 * session exists. An invite counts as consumed through an in-memory key or through AuthState's
 * record, both scoped to the current user. Links the app copies itself carry a clip extra and a
 * timestamped hash, so clipboard capture does not re-import them within five minutes.
 */
package com.peldavo.claw.features.groupinvite

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.PersistableBundle
import com.peldavo.claw.R
import com.peldavo.claw.common.app.AppConfig
import com.peldavo.claw.common.storage.PreferenceManager
import com.peldavo.claw.features.auth.AuthState

object GroupInviteDeepLink {
    /**
     * Must stay equal to the key and value in GroupInviteDeepLinkKt, which reads them back in
     * isInternalGroupInviteClipboard.
     */
    private const val CLIP_EXTRA_SOURCE = "com.peldavo.claw.group_invite.source"
    private const val CLIP_EXTRA_SOURCE_INTERNAL = "internal"
    private const val DEEP_LINK_SCHEME = "uniclaw"
    private const val DEEP_LINK_HOST = "group-invite"
    private const val WEB_JOIN_PATH = "/claw/join"
    /**
     * Five minutes (300000 ms), during which a self-copied link is ignored by clipboard capture.
     */
    private const val INTERNAL_CLIPBOARD_IGNORE_WINDOW_MS = 5 * 60 * 1000L
    /**
     * parse accepts web links only over https, on one of these exact hosts, with path
     * WEB_JOIN_PATH.
     */
    private val WEB_JOIN_HOSTS = setOf("www.invite-web.example", "desktop.invite-web.example")
    /**
     * Finds candidate links inside free text; a match ends at whitespace, angle brackets or
     * quotes.
     */
    private val LINK_PATTERN = Regex("(?:https?://|uniclaw://)[^\\s<>\"']+", RegexOption.IGNORE_CASE)

    /**
     * Key of the invite most recently shown or consumed in this process, checked before
     * AuthState's record.
     */
    private var lastConsumedInviteKey = ""
    /**
     * Signature and time of the last link copied through buildInternalClipboardClip, mirrored to
     * PreferenceManager, which isRecentlyMarkedInternalClipboardText reads when the in-memory mark
     * does not match.
     */
    private var lastInternalClipboardSignature = ""
    private var lastInternalClipboardMarkedAt = 0L

    /**
     * Builds the web join URL from the configured base. inviteId falls back to the inviter, so it
     * is appended whenever either id is non-blank. Example: groupId " g1 " and inviterId "u 2"
     * give base + "/claw/join?ref=u%202&groupId=g1&inviteId=u%202".
     */
    fun buildLink(groupId: String, inviterId: String, inviteId: String = inviterId): String {
        val cleanGroupId = groupId.trim()
        val cleanInviterId = inviterId.trim()
        val cleanInviteId = inviteId.trim().ifBlank { cleanInviterId }
        return "${AppConfig.groupInviteWebBaseUrl.trim()}$WEB_JOIN_PATH?ref=${Uri.encode(cleanInviterId)}&groupId=${Uri.encode(cleanGroupId)}" +
            if (cleanInviteId.isNotBlank()) "&inviteId=${Uri.encode(cleanInviteId)}" else ""
    }

    /**
     * Same query layout as buildLink, but on the app's own scheme, which parse accepts as the
     * internal deep link.
     */
    fun buildDeepLink(groupId: String, inviterId: String, inviteId: String = inviterId): String {
        val cleanGroupId = groupId.trim()
        val cleanInviterId = inviterId.trim()
        val cleanInviteId = inviteId.trim().ifBlank { cleanInviterId }
        return "$DEEP_LINK_SCHEME://$DEEP_LINK_HOST?ref=${Uri.encode(cleanInviterId)}&groupId=${Uri.encode(cleanGroupId)}" +
            if (cleanInviteId.isNotBlank()) "&inviteId=${Uri.encode(cleanInviteId)}" else ""
    }

    /**
     * In-app route form; unlike the two links, it passes the inviter as inviterId rather than ref.
     */
    fun buildRoute(groupId: String, inviterId: String, inviteId: String = inviterId): String {
        val cleanGroupId = groupId.trim()
        val cleanInviterId = inviterId.trim()
        val cleanInviteId = inviteId.trim().ifBlank { cleanInviterId }
        return "pages/group/invite?groupId=${Uri.encode(cleanGroupId)}&inviterId=${Uri.encode(cleanInviterId)}" +
            if (cleanInviteId.isNotBlank()) "&inviteId=${Uri.encode(cleanInviteId)}" else ""
    }

    /**
     * Records the link's signature before building the clip, then tags the clip with the internal
     * source extra so that captureFromClipboard rejects it outright.
     */
    fun buildInternalClipboardClip(context: Context, link: String): ClipData {
        markInternalClipboardText(link)
        return ClipData.newPlainText(
            context.getString(R.string.pages_chat_group_invite_link),
            link
        ).apply {
            description.extras = PersistableBundle().apply {
                putString(CLIP_EXTRA_SOURCE, CLIP_EXTRA_SOURCE_INTERNAL)
            }
        }
    }

    /**
     * Returns true whenever the intent data is a valid invite, even when it is skipped as already
     * consumed by the signed-in user. Otherwise the invite is stored as pending, including before
     * login.
     */
    fun captureFromIntent(intent: Intent?): Boolean {
        val payload = parse(intent?.data) ?: return false
        if (AuthState.hasSession() && isConsumed(payload.groupId, payload.inviterId)) {
            return true
        }
        AuthState.savePendingGroupInvite(
            groupId = payload.groupId,
            inviterId = payload.inviterId,
            inviteId = payload.inviteId
        )
        return true
    }

    fun captureFromClipboard(context: Context): Boolean {
        // Clipboard reading is gated on the privacy agreement; a missing service, an empty
        // clipboard or a read that throws all yield false.
        if (!AuthState.hasAcceptedPrivacyAgreement()) return false
        val clipboardManager = context.getSystemService(ClipboardManager::class.java) ?: return false
        if (!clipboardManager.hasPrimaryClip()) return false
        val clip = runCatching { clipboardManager.primaryClip }.getOrNull() ?: return false
        if (clip.isInternalGroupInviteClipboard()) return false

        // Clips without the extra but with the app's invite label are checked, text by text,
        // against the recent self-copy mark.
        val isInternalShareClipboard = clip.description.label?.toString() ==
            context.getString(R.string.pages_chat_group_invite_link)
        for (index in 0 until clip.itemCount) {
            val item = clip.getItemAt(index) ?: continue
            // Each item is tried as plain text, URI, intent data and coerced text, in that order;
            // the first candidate that parses decides the result.
            val clipTexts = listOf(
                item.text,
                item.uri?.toString(),
                item.intent?.dataString,
                runCatching { item.coerceToText(context) }.getOrNull()
            )
            clipTexts.filterNotNull().forEach { rawText ->
                val text = rawText.toString()
                // Skip links this app copied itself a short while ago
                if (isInternalShareClipboard && isRecentlyMarkedInternalClipboardText(text)) return@forEach
                val payload = parse(text) ?: return@forEach
                // An already consumed invite still stops the scan and reports true without saving
                // anything.
                if (AuthState.hasSession() && isConsumed(payload.groupId, payload.inviterId)) return true
                AuthState.savePendingGroupInvite(
                    groupId = payload.groupId,
                    inviterId = payload.inviterId,
                    inviteId = payload.inviteId
                )
                return true
            }
        }
        return false
    }

    /**
     * Runs only with a session. Returns true when a pending invite existed, whether it was dropped
     * as consumed or shown, and false when none was pending.
     */
    fun showPendingInviteDialogIfPossible(): Boolean {
        if (!AuthState.hasSession()) return false
        AuthState.pendingGroupInvite()?.let { invite ->
            if (isConsumed(invite.groupId, invite.inviterId)) {
                AuthState.clearPendingGroupInvite()
                return true
            }
            // Setting the key before showing makes a re-captured copy of the same invite count as
            // consumed in this process, so the dialog is not queued again.
            lastConsumedInviteKey = inviteKey(invite.groupId, invite.inviterId)
            AuthState.clearPendingGroupInvite()
            GroupInviteDialogController.show(
                groupId = invite.groupId,
                inviterId = invite.inviterId,
                inviteId = invite.inviteId
            )
            return true
        }
        return false
    }

    /**
     * Records consumption both in memory and through AuthState, and drops any pending invite.
     */
    fun markConsumed(groupId: String, inviterId: String) {
        lastConsumedInviteKey = inviteKey(groupId, inviterId)
        AuthState.markGroupInviteConsumed(groupId, inviterId)
        AuthState.clearPendingGroupInvite()
    }

    private fun isConsumed(groupId: String, inviterId: String): Boolean {
        return inviteKey(groupId, inviterId) == lastConsumedInviteKey ||
            AuthState.hasConsumedGroupInvite(groupId, inviterId)
    }

    /**
     * Includes the current user id, so consumption by one account does not hide the invite from
     * another.
     */
    private fun inviteKey(groupId: String, inviterId: String): String {
        return "${AuthState.userId().trim()}|${groupId.trim()}|${inviterId.trim()}"
    }

    /**
     * Scheme and host compare case-insensitively and the path exactly, so a trailing slash rejects
     * a web link. Both groupId and ref are required; inviteId comes from the first non-blank of
     * four parameter names, else from ref.
     */
    fun parse(uri: Uri?): GroupInvitePayload? {
        if (uri == null) return null
        val scheme = uri.scheme.orEmpty().lowercase()
        val host = uri.host.orEmpty().lowercase()
        val path = uri.path.orEmpty()
        val isWebJoin = scheme == "https" && host in WEB_JOIN_HOSTS && path == WEB_JOIN_PATH
        val isInternalDeepLink = scheme == DEEP_LINK_SCHEME && host.equals(DEEP_LINK_HOST, ignoreCase = true)
        if (!isWebJoin && !isInternalDeepLink) return null

        val groupId = uri.getQueryParameter("groupId").orEmpty().trim()
        val inviterId = uri.getQueryParameter("ref").orEmpty().trim()
        val inviteId = uri.firstNonBlankQueryParameter("inviteId", "invite_id", "inviterId", "inviter_id")
            .ifBlank { inviterId }
        return if (groupId.isNotBlank() && inviterId.isNotBlank()) {
            GroupInvitePayload(groupId = groupId, inviterId = inviterId, inviteId = inviteId)
        } else {
            null
        }
    }

    fun parse(rawLink: String?): GroupInvitePayload? {
        val text = rawLink?.trim()?.takeIf { it.isNotBlank() } ?: return null
        runCatching { parse(Uri.parse(text)) }.getOrNull()?.let { return it }

        // Fall back to the first invite link embedded in surrounding text
        return LINK_PATTERN.findAll(text)
            .mapNotNull { match ->
                val value = match.value.trim()
                runCatching { parse(Uri.parse(value)) }.getOrNull()
            }
            .firstOrNull()
    }

    private fun markInternalClipboardText(text: String) {
        lastInternalClipboardSignature = clipboardSignature(text)
        lastInternalClipboardMarkedAt = System.currentTimeMillis()
        PreferenceManager.saveInternalGroupInviteClipboardMark(
            signature = lastInternalClipboardSignature,
            markedAt = lastInternalClipboardMarkedAt
        )
    }

    /**
     * Checks the in-memory mark first, then the persisted one, each only within the window; blank
     * text never matches.
     */
    private fun isRecentlyMarkedInternalClipboardText(text: String): Boolean {
        val signature = clipboardSignature(text)
        if (signature.isBlank()) return false
        if (signature == lastInternalClipboardSignature &&
            System.currentTimeMillis() - lastInternalClipboardMarkedAt <= INTERNAL_CLIPBOARD_IGNORE_WINDOW_MS
        ) {
            return true
        }
        val lastMark = PreferenceManager.getInternalGroupInviteClipboardMark()
        return signature == lastMark.signature &&
            System.currentTimeMillis() - lastMark.markedAt <= INTERNAL_CLIPBOARD_IGNORE_WINDOW_MS
    }

    /**
     * Returns the trimmed text's hashCode as a decimal string. Blank text gives an empty
     * signature, which the caller treats as no match.
     */
    private fun clipboardSignature(text: String): String {
        val cleanText = text.trim()
        if (cleanText.isBlank()) return ""
        return cleanText.hashCode().toString()
    }
}
