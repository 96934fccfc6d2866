/*
 * Helpers for the chat screen that work out who a group sender is, build the routes to profile and
 * file-preview pages, edit and send the input, start forwarding, and drive voice recording,
 * transcription, speech and camera capture. Member, friend and mention lookups all match ids
 * through sameUser, so logically equal ids resolve alike. The caller owns every piece of Compose
 * state, and these functions read and write it in place. insertMention fills the mention list that
 * sendCurrentMessage later filters and clears. tryStartVoiceRecording fills the recorder state
 * that stopVoiceRecording empties. Each file opener stores its payload in FilePreviewNav before
 * navigating to the preview route.
 */
package com.peldavo.claw.pages.chat.view

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.media.MediaRecorder
import android.net.Uri
import android.os.Build
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.text.TextRange
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import com.peldavo.claw.R
import com.peldavo.claw.common.i18n.L10n
import com.peldavo.claw.common.router.RouterManager
import com.peldavo.claw.common.util.DisplayNameResolver
import com.peldavo.claw.pages.chat.model.ArtifactSharePayload
import com.peldavo.claw.pages.chat.model.FileMeta
import com.peldavo.claw.pages.chat.model.LocalMediaDraft
import com.peldavo.claw.pages.chat.model.Message
import com.peldavo.claw.pages.chat.model.MessageType
import com.peldavo.claw.pages.chat.model.VoiceMeta
import com.peldavo.claw.pages.chat.model.parseWorkProgressMarkerPayload
import com.peldavo.claw.pages.chat.viewmodel.ChatViewModel
import com.peldavo.claw.pages.chat.viewmodel.GroupMentionMember
import com.peldavo.claw.pages.conversationlist.model.Conversation
import com.peldavo.claw.pages.conversationlist.model.GroupMember
import com.peldavo.claw.pages.friends.model.Friend
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// The chat screen's actions on members, mentions, files, forwarding, voice and capture: the
// extracted pieces of this folder (handlers, callbacks, actions) call these.

private fun sameUser(a: String, b: String): Boolean =
    a.isNotBlank() && b.isNotBlank() && (a == b || DisplayNameResolver.sameLogicalUserId(a, b))

/**
 * Returns the first member whose id matches under sameUser, which needs both ids non-blank and
 * then either equal or logically the same per DisplayNameResolver. A blank senderUserId therefore
 * always yields null, even when a member has a blank id.
 */
internal fun findGroupMemberBySenderUserId(groupMembers: List<GroupMember>, senderUserId: String): GroupMember? =
    groupMembers.firstOrNull { sameUser(it.userId, senderUserId) }

/** A group sender's name: the remark the user gave the friend, the member's group nickname, the message's name, then the generic label. */
internal fun groupMemberDisplayName(
    sender: GroupMember?,
    fallbackUserId: String,
    members: List<GroupMember>,
    friends: List<Friend>,
    displayName: String,
): String {
    // A sender passed in wins; the lookup by fallbackUserId only runs when it is null, and the
    // friend match below uses whichever id results.
    val member = sender ?: findGroupMemberBySenderUserId(members, fallbackUserId)
    val userId = member?.userId ?: fallbackUserId
    val friend = friends.firstOrNull { sameUser(it.userId, userId) }
    // Each step is trimmed before the blank test, so a remark of only spaces falls through. For
    // example, remark "  " and group nickname "Ann" give "Ann". The friend's own nickname is tried
    // only after the message's displayName.
    return friend?.remark?.trim().orEmpty()
        .ifBlank { member?.nickname?.trim().orEmpty() }
        .ifBlank { displayName.trim() }
        .ifBlank { friend?.nickname?.trim().orEmpty() }
        .ifBlank { L10n.text(R.string.pages_chat_group_member_fallback) }
}

/**
 * Order is the member's avatar, then the avatar of a friend matched by the member's id (or
 * senderUserId when there is no member), then senderAvatar; the result is an empty string when all
 * are blank.
 */
internal fun groupMemberAvatarUrl(
    member: GroupMember?,
    senderUserId: String,
    friendDirectory: List<Friend>,
    senderAvatar: String,
): String = member?.avatar?.trim().orEmpty()
    .ifBlank { friendDirectory.firstOrNull { sameUser(it.userId, member?.userId ?: senderUserId) }?.avatar?.trim().orEmpty() }
    .ifBlank { senderAvatar.trim() }

/** Group notices come from the IM as text already; a notice about a member reads the member's group name where the IM gave the raw id. */
internal fun resolveGroupSystemMessageContent(message: Message, sender: GroupMember?, members: List<GroupMember>): String {
    // Without a resolved sender the notice is shown exactly as received.
    val member = sender ?: return message.content
    return if (member.nickname.isNotBlank() && member.userId.isNotBlank()) {
        // Every occurrence of the raw id is replaced, e.g. "u123 joined" with nickname "Ann" reads
        // "Ann joined"; with a blank nickname or id the text stays as is.
        message.content.replace(member.userId, member.nickname)
    } else {
        message.content
    }
}

/**
 * The type test is case-insensitive substring matching, so "ClawBot" or "chatbot" both count. The
 * "lobster_" prefix check on the id is case-sensitive.
 */
internal fun isLobsterGroupMember(userType: String, userId: String): Boolean {
    val type = userType.trim().lowercase()
    return type.contains("lobster") || type.contains("claw") || type.contains("bot") || userId.startsWith("lobster_")
}

/** A lobster member of the group that belongs to the current user (one of their ids or lobsters). */
internal fun GroupMember.isOwnedLobsterGroupMember(
    ownerUserId: String,
    ownedUserIds: Set<String>,
    ownedLobsterIds: Set<String>,
): Boolean = isLobsterGroupMember(userType, userId) &&
    (userId in ownedLobsterIds || (userId != ownerUserId && ownedUserIds.any { sameUser(it, userId) }))

/**
 * A null raw id becomes "", which sameUser never matches, so only conversationId can decide then;
 * a blank clawId always gives false.
 */
internal fun isSelfLobsterConversation(conversationId: String, rawConversationId: String?, clawId: String): Boolean =
    clawId.isNotBlank() && (sameUser(conversationId, clawId) || sameUser(rawConversationId.orEmpty(), clawId))

/** The work lines of a single agent's work-progress message, one a line, blanks dropped. */
internal fun parseSingleAgentWorkItems(content: String): List<String> {
    // Content that parseWorkProgressMarkerPayload cannot read gives no items rather than the raw
    // text.
    val payload = parseWorkProgressMarkerPayload(content) ?: return emptyList()
    return payload.content.lines().map(ParseWorkItemsTrim).filter(ParseWorkItemsNotBlank)
}

/**
 * Trims on both sides of removing one leading "@" and lowercases, so "  @ Ann " and "ann" both
 * become "ann".
 */
internal fun normalizeMentionLookupLabel(raw: String): String = raw.trim().removePrefix("@").trim().lowercase()

internal fun resolveGroupMentionMemberByLabel(
    mentionRaw: String,
    groupMembers: List<GroupMember>,
    friends: List<Friend>,
): GroupMember? {
    val label = normalizeMentionLookupLabel(mentionRaw)
    // A bare "@" or empty mention returns null here, so it cannot match a member whose nickname,
    // remark or code is blank.
    if (label.isBlank()) return null
    return groupMembers.firstOrNull { member ->
        val remark = friends.firstOrNull { sameUser(it.userId, member.userId) }?.remark.orEmpty()
        // A member matches on its nickname, the user's remark for that member as a friend, or its
        // userCode, all normalised the same way; when several match, list order decides.
        listOf(member.nickname, remark, member.userCode).any { normalizeMentionLookupLabel(it) == label }
    }
}

/**
 * Remark, then nickname, then the raw userId, so the name is never blank while the id is not.
 */
internal fun friendDisplayName(friend: Friend): String =
    friend.remark.trim().ifBlank { friend.nickname.trim() }.ifBlank { friend.userId }

/**
 * Prefixing the type name keeps conversations of different types that share an id apart, e.g.
 * "GROUP:42" and a single chat "42" under its own type name.
 */
internal fun forwardConversationKey(conversation: Conversation): String = "${conversation.conversationType.name}:${conversation.id}"

/** Opens a group member's profile page (a friend's remark and avatar win over the group's). */
internal fun openGroupFriendDetail(
    conversationId: String,
    userId: String,
    fallbackMember: GroupMember?,
    groupMembers: List<GroupMember>,
    friends: List<Friend>,
    invitableFriends: List<Friend>,
    senderDisplayName: String,
    senderAvatar: String,
) {
    // Current group members are preferred; fallbackMember only fills in when the id is no longer
    // among them.
    val member = findGroupMemberBySenderUserId(groupMembers, userId) ?: fallbackMember
    // Friends are searched before invitable friends, so a match in both takes the friends entry.
    val friend = (friends + invitableFriends).firstOrNull { sameUser(it.userId, userId) }
    // ifBlank { null } turns a blank nickname or avatar into null so the elvis chain falls through
    // to the next source.
    val name = friend?.let(::friendDisplayName) ?: member?.nickname?.ifBlank { null } ?: senderDisplayName
    val avatar = friend?.avatar?.ifBlank { null } ?: member?.avatar?.ifBlank { null } ?: senderAvatar
    // Each path segment and query value is Uri.encode'd, so names holding spaces, "/", "&" or "?"
    // stay inside their own segment or parameter.
    RouterManager.navigate(
        "pages/group/member-profile/${Uri.encode(conversationId)}/${Uri.encode(userId)}" +
            "?memberName=${Uri.encode(name)}&memberAvatar=${Uri.encode(avatar)}&memberCode=${Uri.encode(member?.userCode.orEmpty())}"
    )
}

/** Opens the chat peer's profile page. */
internal fun openConversationFriendDetail(conversationId: String, title: String, peerAvatar: String, isLobster: Boolean) {
    // isFriend is always true here; memberType is "lobster" or "user" from isLobster.
    RouterManager.navigate(
        "pages/friend/detail/${Uri.encode(conversationId)}?memberName=${Uri.encode(title)}" +
            "&memberAvatar=${Uri.encode(peerAvatar)}&memberType=${if (isLobster) "lobster" else "user"}&isFriend=true"
    )
}

/**
 * A member already in the view model's mention list wins. Otherwise one is built from the group
 * member, with the userId as its display name when the nickname is blank and an empty subtitle.
 */
internal fun findMentionMemberForSender(
    viewModel: ChatViewModel,
    senderUserId: String,
    fallbackMember: GroupMember?,
): GroupMentionMember? =
    viewModel.mentionMembers.firstOrNull { sameUser(it.userId, senderUserId) }
        ?: fallbackMember?.let {
            GroupMentionMember(
                userId = it.userId,
                displayName = it.nickname.ifBlank { it.userId },
                avatar = it.avatar,
                subtitle = "",
                isLobster = isLobsterGroupMember(it.userType, it.userId),
            )
        }

/**
 * Puts "@name " into the input over [start, end) (the typed "@query"), or at the cursor when no
 * range is given, records the member as mentioned and asks the input for focus with the cursor after it.
 */
internal fun insertMention(
    isGroupConversation: Boolean,
    viewModel: ChatViewModel,
    contextMenuMessageState: MutableState<Message?>,
    inputSelectionState: MutableState<TextRange>,
    selectedMentionsState: MutableState<List<GroupMentionMember>>,
    requestedSelectionState: MutableState<Int?>,
    inputFocusRequestSignalState: MutableState<Int>,
    member: GroupMentionMember,
    start: Int = -1,
    end: Int = -1,
) {
    // The context menu closes even for single chats, before the early return.
    contextMenuMessageState.value = null
    if (!isGroupConversation) return
    val text = viewModel.state.inputText
    // Without a range, the current selection is replaced, or the token is simply inserted at a
    // collapsed cursor. Both ends are clamped to the text, and to is kept at or after from, so
    // substring cannot throw. For example, text "hi @an" with start 3 and end 6 and member "Ann"
    // becomes "hi @Ann " with the cursor at 3 + 5 = 8.
    val from = (if (start >= 0) start else inputSelectionState.value.min).coerceIn(0, text.length)
    val to = (if (end >= 0) end else inputSelectionState.value.max).coerceIn(from, text.length)
    val token = "@${member.displayName} "
    viewModel.onInputChanged(text.substring(0, from) + token + text.substring(to))
    // Mentioning the same member again leaves one entry, moved to the end, keyed by userId.
    selectedMentionsState.value = selectedMentionsState.value.filterNot { it.userId == member.userId } + member
    val cursor = from + token.length
    inputSelectionState.value = TextRange(cursor)
    // The requested selection and an ever-growing counter are the signals the input watches.
    // Incrementing means a repeat mention still changes the value and triggers focus again.
    requestedSelectionState.value = cursor
    inputFocusRequestSignalState.value = inputFocusRequestSignalState.value + 1
}

/** Sends what the input holds: the picked media and files, then the text with the members still mentioned in it. */
internal fun sendCurrentMessage(
    isGroupConversation: Boolean,
    viewModel: ChatViewModel,
    pendingMediaDrafts: MutableState<List<LocalMediaDraft>>,
    pendingFileDrafts: MutableState<List<PendingFileDraft>>,
    selectedMentions: MutableState<List<GroupMentionMember>>,
    requestedSelection: MutableState<Int?>,
    inputSelection: MutableState<TextRange>,
) {
    // Media drafts go first, then file drafts, each list cleared right after, and only then the
    // text, so attachments are sent before the message typed with them.
    pendingMediaDrafts.value.forEach(viewModel::sendMedia)
    pendingMediaDrafts.value = emptyList()
    pendingFileDrafts.value.forEach { viewModel.sendFile(it.fileMeta) }
    pendingFileDrafts.value = emptyList()
    val text = viewModel.state.inputText
    val atUserIds = if (isGroupConversation) {
        // Only mentions whose "@displayName" still appears in the text are kept. If the user typed
        // "@Ann" then deleted it, Ann's id is not sent; single chats never send ids.
        selectedMentions.value.filter { text.contains("@${it.displayName}") }.map(GroupMentionMember::userId)
    } else {
        emptyList()
    }
    // Blank text sends no message, but the mentions and cursor below are reset either way.
    if (text.isNotBlank()) viewModel.sendMessage(atUserIds)
    selectedMentions.value = emptyList()
    inputSelection.value = TextRange(0)
    requestedSelection.value = 0
}

/**
 * Same as openFileMeta with a no-op hook.
 */
internal fun openFileMessage(context: Context, fileMeta: FileMeta) = openFileMeta(context, fileMeta)

/** Opens the file preview page on a file (archives and installers by their extension); [beforeViewer] runs just before. */
internal fun openFileMeta(context: Context, fileMeta: FileMeta, beforeViewer: () -> Unit = {}) {
    beforeViewer()
    // Only the part after the last dot counts, so "logs.tar.gz" gives "gz" and is previewed as an
    // archive; a name without a dot gives "" and a regular preview.
    val ext = fileMeta.fileName.substringAfterLast('.', "").lowercase()
    FilePreviewNav.set(
        FilePreviewPayload(
            fileMeta = fileMeta,
            resolvedUri = fileMeta.fileUrl,
            mimeType = fileMeta.mimeType,
            category = when (ext) {
                "zip", "rar", "7z", "tar", "gz" -> FilePreviewCategory.ARCHIVE
                "apk" -> FilePreviewCategory.APK
                else -> FilePreviewCategory.REGULAR
            },
        )
    )
    // The route carries no arguments; the file to show is whatever was stored in FilePreviewNav
    // just above.
    RouterManager.navigate("pages/chat/file-preview")
}

/** Opens a shared team artifact in the file preview, with its source conversation for the way back to the artifacts. */
internal fun openArtifactShareMessage(context: Context, payload: ArtifactSharePayload) {
    // The name falls back to fileName and the uri to fileUrl. The category string is matched
    // case-insensitively against the enum names, with anything unknown shown as REGULAR. The
    // team-artifacts context is attached only when a source conversation id is present.
    FilePreviewNav.set(
        FilePreviewPayload(
            fileMeta = FileMeta(payload.artifactName.ifBlank { payload.fileName }, payload.fileSize, payload.fileUrl, payload.mimeType),
            resolvedUri = payload.resolvedUri.ifBlank { payload.fileUrl },
            mimeType = payload.mimeType,
            category = FilePreviewCategory.values().firstOrNull { it.name.equals(payload.category, ignoreCase = true) }
                ?: FilePreviewCategory.REGULAR,
            teamArtifactsContext = payload.sourceConversationId.takeIf(String::isNotBlank)?.let {
                FilePreviewTeamArtifactsContext(
                    it, payload.sourceConversationType, payload.sourceConversationTitle,
                    payload.sourceRawConversationId, payload.sourceArtifactsCount,
                )
            },
        )
    )
    RouterManager.navigate("pages/chat/file-preview")
}

internal fun openForwardPickerFromSelection(
    viewModel: ChatViewModel,
    forwardSelectedMessages: State<List<Message>>,
    forwardingSourceMessages: MutableState<List<Message>>,
    forwardingSourceMerged: MutableState<Boolean>,
    forwardSelectingMessages: MutableState<Boolean>,
    forwardSelectedMessageIds: MutableState<Set<String>>,
    merged: Boolean,
) {
    val selected = forwardSelectedMessages.value
    // An empty selection does nothing, leaving multi-select mode as it is.
    if (selected.isEmpty()) return
    openForwardPicker(viewModel, forwardingSourceMessages, forwardingSourceMerged, forwardSelectingMessages, forwardSelectedMessageIds, selected, merged)
}

/**
 * A single message is always forwarded unmerged.
 */
internal fun openForwardPickerForMessage(
    viewModel: ChatViewModel,
    forwardingSourceMessages: MutableState<List<Message>>,
    forwardingSourceMerged: MutableState<Boolean>,
    forwardSelectingMessages: MutableState<Boolean>,
    forwardSelectedMessageIds: MutableState<Set<String>>,
    message: Message,
) = openForwardPicker(viewModel, forwardingSourceMessages, forwardingSourceMerged, forwardSelectingMessages, forwardSelectedMessageIds, listOf(message), false)

/** Hands [messages] to the forward picker and leaves multi-select. */
private fun openForwardPicker(
    viewModel: ChatViewModel,
    forwardingSourceMessages: MutableState<List<Message>>,
    forwardingSourceMerged: MutableState<Boolean>,
    forwardSelectingMessages: MutableState<Boolean>,
    forwardSelectedMessageIds: MutableState<Set<String>>,
    messages: List<Message>,
    merged: Boolean,
) {
    // The messages are stored, multi-select is left and its ids cleared, then the target
    // conversations are loaded for the picker.
    forwardingSourceMessages.value = messages
    forwardingSourceMerged.value = merged
    forwardSelectingMessages.value = false
    forwardSelectedMessageIds.value = emptySet()
    viewModel.ensureForwardConversationsLoaded()
}

/** Shows or hides a voice message's text, recognising it the first time. */
internal fun toggleVoiceTranscript(
    scope: CoroutineScope,
    states: MutableState<Map<String, VoiceTranscriptUiState>>,
    viewModel: ChatViewModel,
    context: Context,
    message: Message,
) {
    // States are kept per message id; a message never toggled starts from the default state.
    val current = states.value[message.id] ?: VoiceTranscriptUiState()
    // Once text exists, or while the panel is shown, taps only flip visibility and never
    // transcribe again.
    if (current.visible || current.text.isNotBlank()) {
        states.value = states.value + (message.id to current.copy(visible = !current.visible))
        return
    }
    // A message without voice metadata is left untouched.
    val voiceMeta = message.voiceMeta ?: return
    // The panel shows as loading at once, before the transcription runs in the coroutine.
    states.value = states.value + (message.id to VoiceTranscriptUiState(visible = true, loading = true))
    scope.launch {
        // The message's own id fills a blank messageId in the metadata. A failed call counts as
        // "", so the panel shows the empty-result label and loading ends.
        val text = runCatching { viewModel.transcribeVoiceText(voiceMeta.copy(messageId = voiceMeta.messageId.ifBlank { message.id })) }
            .getOrDefault("")
        states.value = states.value + (message.id to VoiceTranscriptUiState(
            visible = true,
            text = text.ifBlank { context.getString(R.string.pages_chat_voice_to_text_empty) },
        ))
    }
}

/** Shows or hides a text message read aloud, synthesising the voice the first time. */
internal fun toggleTextToSpeech(
    scope: CoroutineScope,
    states: MutableState<Map<String, TextToSpeechUiState>>,
    context: Context,
    viewModel: ChatViewModel,
    message: Message,
) {
    val current = states.value[message.id] ?: TextToSpeechUiState()
    // A voice already synthesised, or a visible panel, is just toggled without another request.
    if (current.visible || current.voiceMeta != null) {
        states.value = states.value + (message.id to current.copy(visible = !current.visible))
        return
    }
    states.value = states.value + (message.id to TextToSpeechUiState(
        visible = true, loading = true, statusText = context.getString(R.string.pages_chat_text_to_voice_loading),
    ))
    scope.launch {
        // Any failure becomes null, which shows the empty-result status in place of the loading
        // text and leaves no voice to play.
        val voice = runCatching { viewModel.synthesizeTextToVoice(message.content) }.getOrNull()
        states.value = states.value + (message.id to TextToSpeechUiState(
            visible = true,
            voiceMeta = voice,
            statusText = if (voice == null) context.getString(R.string.pages_chat_text_to_voice_empty) else "",
        ))
    }
}

/** Starts recording a voice message into the cache; without the microphone permission it asks for it (after the disclosure) instead. */
internal fun tryStartVoiceRecording(
    context: Context,
    isVoiceRecording: MutableState<Boolean>,
    voiceRecorder: MutableState<MediaRecorder?>,
    voiceRecordFile: MutableState<File?>,
    voiceRecordStartedAt: MutableState<Long>,
    voiceRecordElapsedMs: MutableState<Long>,
    voiceRecordCancelHint: MutableState<Boolean>,
    showMicrophonePermissionDisclosure: MutableState<Boolean>,
): Boolean {
    // A second start while recording returns false and keeps the running recorder.
    if (isVoiceRecording.value) return false
    // Without RECORD_AUDIO this only raises the disclosure flag; nothing is requested from here
    // and false is returned.
    if (ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
        showMicrophonePermissionDisclosure.value = true
        return false
    }
    // Each recording gets its own cache file named by the start time in milliseconds.
    val file = File(context.cacheDir, "voice_${System.currentTimeMillis()}.m4a")
    // The recorder is captured as soon as it exists, so one that fails in prepare or start is
    // still released below.
    var created: MediaRecorder? = null
    val recorder = runCatching {
        @Suppress("DEPRECATION")
        (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) MediaRecorder(context) else MediaRecorder()).apply {
            created = this
            setAudioSource(MediaRecorder.AudioSource.MIC)
            setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
            setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
            setOutputFile(file.absolutePath)
            prepare()
            start()
        }
    }.onFailure { runCatching { created?.release() } }.getOrNull() ?: return false
    // State is set only after start succeeded, with isVoiceRecording last.
    voiceRecorder.value = recorder
    voiceRecordFile.value = file
    voiceRecordStartedAt.value = System.currentTimeMillis()
    voiceRecordElapsedMs.value = 0L
    voiceRecordCancelHint.value = false
    isVoiceRecording.value = true
    return true
}

/** Stops the recording; sends it when [send] and it lasted a second or more, else drops the file. */
internal fun stopVoiceRecording(
    context: Context,
    viewModel: ChatViewModel,
    voiceRecorder: MutableState<MediaRecorder?>,
    voiceRecordFile: MutableState<File?>,
    voiceRecordStartedAt: MutableState<Long>,
    isVoiceRecording: MutableState<Boolean>,
    voiceRecordElapsedMs: MutableState<Long>,
    voiceRecordCancelHint: MutableState<Boolean>,
    send: Boolean,
    cancelled: Boolean,
) {
    val recorder = voiceRecorder.value
    val file = voiceRecordFile.value
    // Duration runs from the stored start time to now, not from the elapsed counter.
    val durationMs = System.currentTimeMillis() - voiceRecordStartedAt.value
    // Stop and release are wrapped separately, so a stop that throws still releases the recorder;
    // the state below is reset in every case.
    runCatching { recorder?.stop() }
    runCatching { recorder?.release() }
    voiceRecorder.value = null
    voiceRecordFile.value = null
    isVoiceRecording.value = false
    voiceRecordElapsedMs.value = 0L
    voiceRecordCancelHint.value = false
    if (file == null) return
    // The voice is sent only when asked, not cancelled, at least 1000 ms long and non-empty. An
    // 800 ms recording is deleted even with send true.
    if (send && !cancelled && durationMs >= 1000L && file.length() > 0L) {
        viewModel.sendVoice(VoiceMeta(durationMs = durationMs, localUri = Uri.fromFile(file).toString()))
    } else {
        file.delete()
    }
}

/** Opens the camera for a photo (or a video) into a cache file shared through the app's file provider. */
internal fun launchCapture(
    context: Context,
    takePictureLauncher: ManagedActivityResultLauncher<Uri, Boolean>,
    captureVideoLauncher: ManagedActivityResultLauncher<Uri, Boolean>,
    viewModel: ChatViewModel,
    pendingCaptureUri: MutableState<Uri?>,
    pendingCaptureType: MutableState<MessageType?>,
    showCameraPermissionDisclosure: MutableState<Boolean>,
    type: MessageType,
) {
    // Without CAMERA only the disclosure flag is raised and nothing launches.
    if (ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
        showCameraPermissionDisclosure.value = true
        return
    }
    val isVideo = type == MessageType.VIDEO
    val uri = runCatching {
        // Captures go into a "capture" folder in the cache, created when absent, named by time
        // with .mp4 for video and .jpg otherwise.
        val dir = File(context.cacheDir, "capture").apply { mkdirs() }
        val file = File(dir, "capture_${System.currentTimeMillis()}.${if (isVideo) "mp4" else "jpg"}")
        // The authority is the package name plus ".fileprovider"; getUriForFile throws unless a
        // provider with that authority covers this folder, which the runCatching turns into the
        // failure path.
        FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", file)
    }.getOrNull()
    if (uri == null) {
        viewModel.notifyMediaCaptureFailed()
        return
    }
    // The uri and type are kept in state before launching, for handling the camera's result.
    pendingCaptureUri.value = uri
    pendingCaptureType.value = type
    // The video launcher is used for VIDEO and the picture launcher for every other type; a launch
    // that throws reports a capture failure.
    runCatching { if (isVideo) captureVideoLauncher.launch(uri) else takePictureLauncher.launch(uri) }
        .onFailure { viewModel.notifyMediaCaptureFailed() }
}
