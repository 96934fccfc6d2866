/*
 * Builds the lists offered when forwarding a message: a merged list of conversations, a friends
 * tab and a groups tab. Each list is deduplicated by identity keys, which join the conversation
 * type's value to a normalized id. Every conversation yields several alias keys (its id, its raw
 * id and, for groups, its IM group id), so entries known under different ids collapse into one.
 * Local conversations are first filled in from a matching remote entry and from group metadata,
 * and remote-only entries are then appended. When a type is given, the open conversation is
 * filtered out by its primary key.
 */
package com.peldavo.claw.pages.chat.model

import com.peldavo.claw.R
import com.peldavo.claw.common.i18n.L10n
import com.peldavo.claw.common.util.DisplayNameResolver
import com.peldavo.claw.pages.conversationlist.model.Conversation
import com.peldavo.claw.pages.conversationlist.model.ConversationType
import com.peldavo.claw.pages.conversationlist.model.GroupInfo
import com.peldavo.claw.pages.friends.model.Friend
import java.util.Locale

/**
 * Concatenation order decides ties: mergeForwardConversation prefers the later entry when
 * lastMessageTime is equal. The merged entry still sits at the position where its first alias
 * appeared.
 */
internal fun mergeForwardTargetConversations(
    recentConversations: List<Conversation>,
    createChatCandidates: List<Conversation>,
    createGroupCandidates: List<Conversation>
): List<Conversation> {
    return dedupeForwardTargetConversations(recentConversations + createChatCandidates + createGroupCandidates)
}

fun buildForwardTargetConversationsSnapshot(
    conversations: List<Conversation>,
    remoteConversations: List<Conversation>,
    friends: List<Friend>,
    groups: List<GroupInfo>,
    currentConversationId: String = "",
    currentConversationType: ConversationType? = null
): ForwardTargetConversationsSnapshot {
    // With no type the key stays blank, and every exclusion filter below checks isNotBlank first,
    // so nothing is excluded.
    val exclusionKey = if (currentConversationType != null) {
        forwardTargetIdentityKey(currentConversationId, currentConversationType)
    } else {
        ""
    }
    val remoteLookup = buildConversationAliasMap(remoteConversations)
    val groupLookup = buildGroupAliasMap(groups)
    val filteredLocalConversations =
        conversations
            .map { loaded ->
                val remote = forwardTargetConversationKeys(loaded).firstNotNullOfOrNull { remoteLookup[it] }
                val merged = remote?.let { mergeForwardConversation(loaded, it) } ?: loaded
                hydrateForwardTargetGroupConversation(merged, groupLookup)
            }
    // Aliases are taken after merging, so keys gained from the remote entry also count when
    // matching remote entries below.
    val localAliases = filteredLocalConversations
        .flatMap { conversation -> forwardTargetConversationKeys(conversation) }
        .toSet()
    // A remote entry is appended only if none of its own keys matches any local alias.
    val extraRemoteConversations =
        remoteConversations
            .filterNot { conversation ->
                forwardTargetConversationKeys(conversation).any { it in localAliases }
            }
            .map { conversation -> hydrateForwardTargetGroupConversation(conversation, groupLookup) }
    // Dedupe runs again because local entries may share keys among themselves. Exclusion compares
    // only the primary id key, not the other aliases.
    val mergedConversations = dedupeForwardTargetConversations(filteredLocalConversations + extraRemoteConversations)
        .filterNot { conversation ->
            exclusionKey.isNotBlank() && forwardTargetConversationKey(conversation) == exclusionKey
        }

    // Only entries with isFriend set and a non-blank id are kept. The remark wins over the
    // resolved display name, and the preview line shows the user code, or the id when the code is
    // blank. Every entry has time 0, so if two share a key the later one is the primary and its
    // blank fields are filled from the earlier one.
    val friendsTab =
        dedupeForwardTargetConversations(
            friends
                .asSequence()
                .filter { it.isFriend }
                .mapNotNull { friend ->
                    val userId = friend.userId.trim()
                    if (userId.isBlank()) return@mapNotNull null
                    Conversation(
                        id = userId,
                        clawName =
                            friend.remark.trim().ifBlank {
                                // Reached only when the trimmed remark is blank.
                                DisplayNameResolver.resolveDisplayName(
                                    friend.nickname,
                                    friend.userCode,
                                    friend.userId,
                                    userId
                                )
                            },
                        clawAvatar = friend.avatar,
                        lastMessage = friend.userCode.trim().ifBlank { userId },
                        lastMessageTime = 0L,
                        unreadCount = 0,
                        conversationType = ConversationType.LOBSTER,
                        rawConversationId = "" + userId
                    )
                }
                .filterNot { conversation ->
                    exclusionKey.isNotBlank() && forwardTargetConversationKey(conversation) == exclusionKey
                }
                .toList()
        ).sortedWith(compareBy { conversation -> conversation.clawName.lowercase(Locale.ROOT) })

    // Entries built from groups are deduplicated together with the group conversations from the
    // merged list. A group that also has a conversation merges into one entry, and the newer
    // conversation time wins.
    val groupsTab =
        dedupeForwardTargetConversations(
            groups
                .asSequence()
                .mapNotNull { group ->
                    val groupId = group.id.trim()
                    // Groups with a blank id can't produce a key and are dropped.
                    if (groupId.isBlank()) return@mapNotNull null
                    Conversation(
                        id = groupId,
                        clawName = group.name.trim().ifBlank { groupId },
                        clawAvatar = group.avatarUrl.ifBlank { group.avatar },
                        lastMessage = L10n.text(R.string.pages_chat_group_member_count, group.memberCount),
                        lastMessageTime = group.lastMessageTime ?: 0L,
                        unreadCount = 0,
                        conversationType = ConversationType.GROUP,
                        rawConversationId =
                            group.imGroupId.ifBlank {
                                "GROUP$groupId"
                            },
                        imGroupId = group.imGroupId
                    )
                }
                .plus(
                    mergedConversations
                        .asSequence()
                        .filter { it.conversationType == ConversationType.GROUP }
                        .map { conversation ->
                            conversation.copy(
                                lastMessage =
                                    conversation.lastMessage.ifBlank {
                                        // Adds a zero-member preview only for group conversations
                                        // that still have no preview after hydration.
                                        L10n.text(R.string.pages_chat_group_member_count, 0)
                                    }
                                )
                        }
                )
                .toList()
        ).filterNot { conversation ->
            exclusionKey.isNotBlank() && forwardTargetConversationKey(conversation) == exclusionKey
        }
            .sortedWith(compareBy { conversation -> conversation.clawName.lowercase(Locale.ROOT) })
    // Both tabs are sorted by lowercased name with Locale.ROOT, so ordering doesn't depend on the
    // device locale; the merged list keeps its first-seen order.
    return ForwardTargetConversationsSnapshot(
        mergedConversations,
        friendsTab,
        groupsTab
    )
}

/**
 * Returns one key and, unlike forwardTargetConversationKeys, doesn't filter a blank id part.
 */
fun forwardTargetConversationKey(conversation: Conversation): String {
    return forwardTargetIdentityKey(conversation.id, conversation.conversationType)
}

/**
 * Example: a group with id "42", raw id "GROUP_42" and a blank IM group id gives "<value>_42"
 * twice plus a key with a blank id part. The filter and distinct leave one key.
 */
fun forwardTargetConversationKeys(conversation: Conversation): List<String> {
    val keys = mutableListOf<String>()
    keys += forwardTargetIdentityKey(conversation.id, conversation.conversationType)
    keys += forwardTargetIdentityKey(conversation.rawConversationId, conversation.conversationType)
    if (conversation.conversationType == ConversationType.GROUP) {
        // Only groups add the IM group id, and it is always keyed as GROUP.
        keys += forwardTargetIdentityKey(conversation.imGroupId, ConversationType.GROUP)
    }
    // Keys whose identity part is empty can't identify anything
    return keys
        .filter { it.substringAfter('_').isNotBlank() }
        .distinct()
}

fun forwardTargetIdentityKey(
    value: String,
    conversationType: ConversationType
): String {
    val normalized = normalizeForwardTargetIdentity(value, conversationType)
    // The type value prefixes the key, so equal ids of different types never collide.
    return "${conversationType.value}_$normalized"
}

fun normalizeForwardTargetIdentity(
    value: String,
    conversationType: ConversationType
): String {
    val trimmed = value.trim()
    // A blank input gives an empty id, which the alias filters treat as unusable.
    if (trimmed.isBlank()) return ""
    // Strips known id prefixes so differently prefixed ids of the same target compare equal
    val withoutPrefix =
        if (conversationType == ConversationType.GROUP) {
            when {
                // The longer "GROUP_" prefix is checked first so its underscore is removed too.
                // For example, "group_7" and "GROUP7" both become "7".
                trimmed.startsWith("GROUP_", ignoreCase = true) ->
                    trimmed.substring(6)

                trimmed.startsWith("GROUP", ignoreCase = true) ->
                    trimmed.substring(5).trimStart(*charArrayOf())

                else -> trimmed
            }
        } else {
            when {
                trimmed.startsWith("", ignoreCase = true) ->
                    trimmed.substring(4)

                trimmed.startsWith("", ignoreCase = true) ->
                    trimmed.substring(3).trimStart(*charArrayOf())

                trimmed.startsWith("user_", ignoreCase = true) ->
                    trimmed.substring(5)

                trimmed.startsWith("lobster_", ignoreCase = true) ->
                    trimmed.substring(8)

                trimmed.startsWith("", ignoreCase = true) ->
                    trimmed.substring(4)

                trimmed.startsWith("claw_", ignoreCase = true) ->
                    trimmed.substring(5)

                else -> trimmed
            }
        }
    // A final trim and lowercase make ids differing only in case or spacing equal; "GROUP_AbC"
    // gives "abc".
    return withoutPrefix.trim().lowercase(Locale.ROOT)
}

internal fun isForwardTargetLobsterConversation(
    conversation: Conversation,
    currentClawId: String = ""
): Boolean {
    // Only LOBSTER conversations can match; every other type returns false.
    return if (conversation.conversationType != ConversationType.LOBSTER) {
        false
    } else {
        val conversationId = conversation.id.trim()
        val rawConversationId = conversation.rawConversationId.trim()
        // The current id is normalized the same way as the conversation id, and a blank current id
        // never matches.
        val normalizedCurrentClawId = normalizeForwardTargetIdentity(currentClawId, ConversationType.LOBSTER)
        val normalizedConversationId = normalizeForwardTargetIdentity(conversationId, ConversationType.LOBSTER)
        when {
            normalizedCurrentClawId.isNotBlank() && normalizedConversationId == normalizedCurrentClawId -> true
            conversationId.startsWith("lobster_", ignoreCase = true) ||
                conversationId.startsWith("", ignoreCase = true) ||
                conversationId.startsWith("claw_", ignoreCase = true) ||
                rawConversationId.contains("lobster_", ignoreCase = true) ||
                rawConversationId.contains("", ignoreCase = true) ||
                rawConversationId.contains("claw_", ignoreCase = true) -> true

            else -> false
        }
    }
}

// Conversations sharing any alias key are merged under the first key seen for them
private fun dedupeForwardTargetConversations(
    conversations: List<Conversation>
): List<Conversation> {
    // keyAliases maps every key seen to the canonical key of its group. grouped holds one merged
    // conversation per canonical key in insertion order, so the output keeps first-appearance
    // order.
    val keyAliases = linkedMapOf<String, String>()
    val grouped = linkedMapOf<String, Conversation>()
    conversations.forEach { conversation ->
        val keys = forwardTargetConversationKeys(conversation)
        // A conversation with no usable key is dropped from the result.
        if (keys.isEmpty()) return@forEach
        // Example: A has id "x" and gets key kx. B has id "y" and raw id "x", giving keys [ky,
        // kx]. ky is unknown but kx maps to kx, so B merges into A's slot. Only the first matching
        // alias is used, so two groups already stored are not joined.
        val canonicalKey = keys.firstNotNullOfOrNull { keyAliases[it] } ?: keys.first()
        val previous = grouped[canonicalKey]
        grouped[canonicalKey] =
            if (previous == null) {
                conversation
            } else {
                mergeForwardConversation(previous, conversation)
            }
        // Keys of the merged result are registered as well, because merging can fill a raw id or
        // IM group id that adds new aliases.
        val mergedKeys = (keys + forwardTargetConversationKeys(grouped[canonicalKey] ?: conversation)).distinct()
        mergedKeys.forEach { keyAliases[it] = canonicalKey }
    }
    return grouped.values.toList()
}

// The more recent conversation wins; its blank fields are filled from the other one
private fun mergeForwardConversation(
    older: Conversation,
    newer: Conversation
): Conversation {
    // On equal times the newer argument becomes the primary.
    val primary = if (newer.lastMessageTime >= older.lastMessageTime) newer else older
    val secondary = if (primary === newer) older else newer
    // Counts take the maximum rather than a sum, and flags are OR-ed, so merging the same
    // conversation twice doesn't inflate them.
    return primary.copy(
        clawName = primary.clawName.ifBlank { secondary.clawName },
        clawAvatar = primary.clawAvatar.ifBlank { secondary.clawAvatar },
        lastMessage = primary.lastMessage.ifBlank { secondary.lastMessage },
        lastMessageTime = maxOf(primary.lastMessageTime, secondary.lastMessageTime),
        unreadCount = maxOf(primary.unreadCount, secondary.unreadCount),
        rawConversationId = primary.rawConversationId.ifBlank { secondary.rawConversationId },
        pipelineId = primary.pipelineId.ifBlank { secondary.pipelineId },
        lobsterStatus = primary.lobsterStatus.ifBlank { secondary.lobsterStatus },
        imGroupId = primary.imGroupId.ifBlank { secondary.imGroupId },
        isPinned = primary.isPinned || secondary.isPinned,
        isMuted = primary.isMuted || secondary.isMuted,
        lastMessageSenderName = primary.lastMessageSenderName.ifBlank { secondary.lastMessageSenderName },
        lastMessageType = primary.lastMessageType.ifBlank { secondary.lastMessageType },
        hasMentionMe = primary.hasMentionMe || secondary.hasMentionMe
    )
}

private fun hydrateForwardTargetGroupConversation(
    conversation: Conversation,
    groupLookup: Map<String, GroupInfo>
): Conversation {
    // Conversations that aren't groups, or that match no known group, are returned unchanged.
    if (conversation.conversationType != ConversationType.GROUP) return conversation
    val group =
        forwardTargetConversationKeys(conversation)
            .firstNotNullOfOrNull { key -> groupLookup[key] }
            ?: return conversation
    // The group's name and avatar replace the conversation's when they are non-blank. Preview, raw
    // id and IM group id only fill blanks.
    return conversation.copy(
        clawName = group.name.trim().ifBlank { conversation.clawName },
        clawAvatar = group.avatarUrl.ifBlank { group.avatar }.ifBlank { conversation.clawAvatar },
        lastMessage =
            conversation.lastMessage.ifBlank {
                L10n.text(R.string.pages_chat_group_member_count, group.memberCount)
            },
        rawConversationId =
            conversation.rawConversationId.ifBlank {
                // The "GROUP"+id fallback normalizes back to the group id, so this raw id gives
                // the same key as the id.
                group.imGroupId.ifBlank { "GROUP${group.id}" }
            },
        imGroupId = conversation.imGroupId.ifBlank { group.imGroupId }
    )
}

private fun buildConversationAliasMap(
    conversations: List<Conversation>
): Map<String, Conversation> {
    // putIfAbsent keeps the first conversation for each key, so earlier remote entries win on
    // shared aliases.
    val map = linkedMapOf<String, Conversation>()
    conversations.forEach { conversation ->
        forwardTargetConversationKeys(conversation).forEach { key ->
            map.putIfAbsent(key, conversation)
        }
    }
    return map
}

private fun buildGroupAliasMap(
    groups: List<GroupInfo>
): Map<String, GroupInfo> {
    val map = linkedMapOf<String, GroupInfo>()
    // Each group is keyed with and without GROUP prefixes for both ids. After normalization most
    // candidates collapse to the same key, and putIfAbsent keeps the first group per key.
    groups.forEach { group ->
        listOf(
            group.id,
            group.imGroupId,
            "GROUP${group.id}",
            "GROUP_${group.id}",
            "GROUP${group.imGroupId}",
            "GROUP_${group.imGroupId}"
        ).forEach { candidate ->
            val key = forwardTargetIdentityKey(candidate, ConversationType.GROUP)
            // Skips candidates whose normalized id is blank, such as "GROUP" built from an empty
            // IM group id.
            if (key.substringAfter('_').isNotBlank()) {
                map.putIfAbsent(key, group)
            }
        }
    }
    return map
}
