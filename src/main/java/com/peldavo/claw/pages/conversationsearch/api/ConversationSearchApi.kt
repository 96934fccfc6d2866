/*
 * Searches and lists conversations, friends, lobsters, teams, users and messages for a user, with
 * every remote method going through BaseApi's call helper, and adds local lookups against the IM
 * client. Local message search first filters a cached history snapshot and falls back to IM
 * history only when the cache yields no match and cacheOnly is false. Both stages apply the same
 * case-insensitive type and keyword match and return results newest first. Failing IM calls yield
 * empty lists instead of throwing.
 */
package com.peldavo.claw.pages.conversationsearch.api

import com.peldavo.claw.common.base.BaseApi
import com.peldavo.claw.common.network.api.ApiProvider
import com.peldavo.claw.common.network.api.UserSearchResult
import com.peldavo.claw.common.network.api.real.RealApiService
import com.peldavo.claw.common.network.im.IMClient
import com.peldavo.claw.pages.adoptclaw.model.ClawProfile
import com.peldavo.claw.pages.chat.model.Message
import com.peldavo.claw.pages.conversationlist.model.Conversation
import com.peldavo.claw.pages.conversationlist.model.ConversationType
import com.peldavo.claw.pages.friends.model.Friend
import com.peldavo.claw.pages.teams.model.Team
import java.util.Locale

class ConversationSearchApi : BaseApi() {
  suspend fun searchConversations(userId: String, keyword: String): List<Conversation> =
      call {
        ApiProvider.apiService.searchConversations(userId, keyword)
      }

  suspend fun getConversations(userId: String): List<Conversation> =
      call {
        ApiProvider.apiService.getConversations(userId)
      }

  /**
   * Any failure from the IM client becomes an empty list, so callers cannot tell an error from
   * having no conversations.
   */
  suspend fun getLocalConversations(): List<Conversation> =
      runCatching { IMClient.getConversations() }.getOrElse { emptyList() }

  suspend fun getFriends(userId: String): List<Friend> =
      call {
        ApiProvider.apiService.getFriends(userId)
      }

  suspend fun getLobsters(userId: String): List<ClawProfile> =
      call {
        ApiProvider.apiService.getLobsters(userId)
      }

  suspend fun getTeams(userId: String): List<Team> =
      call {
        ApiProvider.apiService.getTeams(userId)
      }

  suspend fun searchUser(userId: String, query: String): UserSearchResult? =
      call {
        ApiProvider.apiService.searchUser(userId, query)
      }

  suspend fun searchMessages(
      userId: String,
      conversationId: String,
      keyword: String,
      type: String? = null,
  ): List<Message> =
      call {
        ApiProvider.apiService.searchMessages(userId, conversationId, keyword, type)
      }

  suspend fun searchMessagesLocal(
      conversationId: String,
      conversationType: ConversationType,
      keyword: String,
      type: String? = null,
      historyScanLimit: Int = LOCAL_HISTORY_SCAN_LIMIT,
      cacheOnly: Boolean = false,
  ): List<Message> {
    // Locale.ROOT keeps case folding independent of the device locale, so the keyword and the
    // message text fold the same way.
    val normalizedKeyword = keyword.trim().lowercase(Locale.ROOT)
    if (normalizedKeyword.isBlank()) return emptyList()
    // A limit of zero or below becomes 1, so at least one message is requested from each source.
    val safeLimit = historyScanLimit.coerceAtLeast(1)
    // If the api service is not a RealApiService there is no snapshot, so the search goes to IM
    // history unless cacheOnly is set.
    val cachedMessages =
        (ApiProvider.apiService as? RealApiService)
            ?.getLocalHistorySnapshot(conversationId, conversationType, safeLimit)
            .orEmpty()
    val cachedMatched =
        cachedMessages
            .filter { message ->
              val matchesType = type == null || message.type.name.lowercase(Locale.ROOT) == type.trim().lowercase(Locale.ROOT)
              // A message matches on its content or its attached file name; a message without
              // fileMeta can match only on content.
              val matchesKeyword =
                  message.content.lowercase(Locale.ROOT).contains(normalizedKeyword) ||
                      message.fileMeta
                          ?.fileName
                          ?.lowercase(Locale.ROOT)
                          ?.contains(normalizedKeyword) == true
              matchesType && matchesKeyword
            }
            .sortedByDescending(Message::timestamp)
    // Any cached match, or cacheOnly even with an empty result, ends the search here without
    // querying IM history.
    if (cachedMatched.isNotEmpty() || cacheOnly) return cachedMatched

    // No cached match: fall back to the IM history.
    val historyMessages =
        runCatching {
              IMClient.getHistoryMessages(conversationId, conversationType, safeLimit)
            }
            .getOrElse { emptyList() }

    return historyMessages
        .filter { message ->
          val matchesType = type == null || message.type.name.lowercase(Locale.ROOT) == type.trim().lowercase(Locale.ROOT)
          val matchesKeyword =
              message.content.lowercase(Locale.ROOT).contains(normalizedKeyword) ||
                  message.fileMeta
                      ?.fileName
                      ?.lowercase(Locale.ROOT)
                      ?.contains(normalizedKeyword) == true
          matchesType && matchesKeyword
        }
        .sortedByDescending(Message::timestamp)
  }
}

/**
 * Default number of history messages scanned in each source.
 */
private const val LOCAL_HISTORY_SCAN_LIMIT = 120
