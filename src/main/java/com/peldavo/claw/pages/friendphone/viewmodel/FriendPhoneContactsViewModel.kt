/*
 * Builds an invite list by matching the device's address-book phone numbers against registered
 * users, and shows the signed-in user's bound phone in masked form. loadContacts runs
 * buildInviteList through launch. That step reads local contacts on the IO dispatcher, normalises
 * them to 11-digit numbers starting with 1, and sends the distinct numbers to the server lookup.
 * Each registered user is then paired with a uniquely matching local entry by masked phone, given
 * a relation state and sorted into letter sections. sendInvite keeps an in-flight set against
 * double sends. A success is recorded in pendingRequestUserIds so that later reloads still show
 * the request as sent.
 */
package com.peldavo.claw.pages.friendphone.viewmodel

import android.content.Context
import android.icu.text.Transliterator
import android.os.Build
import android.provider.ContactsContract
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.peldavo.claw.R
import com.peldavo.claw.common.base.BaseViewModel
import com.peldavo.claw.common.i18n.L10n
import com.peldavo.claw.common.network.api.UserSearchResult
import com.peldavo.claw.features.auth.AuthState
import com.peldavo.claw.pages.friendadd.viewmodel.AddFriendRelationState
import com.peldavo.claw.pages.friends.api.FriendsApi
import com.peldavo.claw.pages.friends.model.Friend
import com.peldavo.claw.pages.tasks.api.TasksApi
import com.peldavo.claw.pages.tasks.model.TodoItem
import com.peldavo.claw.pages.tasks.model.TodoStatus
import com.peldavo.claw.pages.tasks.model.TodoType
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Both APIs default to fresh instances, so callers may pass their own.
 */
class FriendPhoneContactsViewModel(
    private val api: FriendsApi = FriendsApi(),
    private val tasksApi: TasksApi = TasksApi()
) : BaseViewModel() {
    var keyword by mutableStateOf("")
        private set
    /**
     * "-" is the value shown when there is no session, the profile request fails or the profile
     * phone is blank.
     */
    var maskedPhone by mutableStateOf("-")
        private set
    var contacts by mutableStateOf<List<PhoneContactInviteItem>>(emptyList())
        private set
    /**
     * Gates loadContacts so that repeat calls without force do not query again; it is also set on
     * the no-session path.
     */
    var loadedOnce by mutableStateOf(false)
        private set

    /**
     * Accepts exactly 11 digits whose first digit is 1; normalizePhone checks candidates against
     * it.
     */
    private val phoneRegex = Regex("^1\\d{10}$")
    /**
     * Holds the normalised ids of users invited successfully from this view model;
     * resolveRelationState checks it first, so a reload cannot revert them to CAN_ADD.
     */
    private val pendingRequestUserIds = mutableSetOf<String>()
    /**
     * Holds the ids whose request is still running; entries are removed on both success and error,
     * so a failed send can be retried.
     */
    private val inFlightInviteUserIds = mutableSetOf<String>()
    /**
     * android.icu Transliterator exists only from API 29. If the compound ID cannot be built, this
     * is null and transliterate falls back to the untouched name.
     */
    private val transliterator = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
        runCatching { Transliterator.getInstance("Any-Latin; Latin-ASCII") }.getOrNull()
    } else {
        null
    }

    fun updateKeyword(value: String) {
        keyword = value
    }

    /**
     * Without a session no request is made; otherwise the profile phone is masked, e.g.
     * 13812345678 becomes 138****5678.
     */
    fun refreshBoundPhone() {
        if (!AuthState.hasSession()) {
            maskedPhone = "-"
            return
        }
        val userId = AuthState.userId()
        launch(
            showLoading = false,
            block = {
                api.getProfile(userId = userId)
            },
            onSuccess = { profile ->
                maskedPhone = maskPhone(profile.phone)
            },
            onError = {
                maskedPhone = "-"
            }
        )
    }

    /**
     * loadedOnce is only set in onSuccess, so a failed build leaves it false and the next call
     * loads again. The application context is passed so that the query does not hold on to the
     * caller's context.
     */
    fun loadContacts(context: Context, force: Boolean = false) {
        if (!AuthState.hasSession()) {
            contacts = emptyList()
            loadedOnce = true
            return
        }
        if (loadedOnce && !force) {
            return
        }
        launch(
            showLoading = true,
            block = {
                buildInviteList(context.applicationContext)
            },
            onSuccess = {
                contacts = it
                loadedOnce = true
            }
        )
    }

    /**
     * Sends only when the id matches a listed contact in CAN_ADD and a session exists. The item's
     * original userId, not the normalised one, is sent to the server.
     */
    fun sendInvite(userId: String) {
        val normalizedUserId = normalizeUserId(userId)
        if (normalizedUserId.isBlank()) {
            return
        }
        val item = contacts.firstOrNull { normalizeUserId(it.userId) == normalizedUserId } ?: return
        if (item.relationState != AddFriendRelationState.CAN_ADD) {
            return
        }
        if (!AuthState.hasSession()) {
            return
        }
        // add returns false when a send for this id is already running, which drops duplicate
        // taps.
        if (!inFlightInviteUserIds.add(normalizedUserId)) {
            return
        }
        launch(
            showLoading = false,
            block = {
                api.sendFriendRequest(
                    userId = AuthState.userId(),
                    friendId = item.userId,
                    message = "",
                    source = "contacts"
                )
            },
            onSuccess = {
                pendingRequestUserIds.add(normalizedUserId)
                inFlightInviteUserIds.remove(normalizedUserId)
                contacts = contacts.map { current ->
                    if (normalizeUserId(current.userId) != normalizedUserId) {
                        return@map current
                    }
                    // Only the matching row changes; the others keep their identity, and the list
                    // is replaced so the state change is observed.
                    current.copy(relationState = AddFriendRelationState.REQUEST_SENT)
                }
            },
            onError = {
                inFlightInviteUserIds.remove(normalizedUserId)
            }
        )
    }

    private suspend fun buildInviteList(context: Context): List<PhoneContactInviteItem> {
        // The value named accessToken is the AuthState user id, and it is passed as userId to
        // every call below.
        val accessToken = AuthState.userId()
        val local = queryLocalPhoneContacts(context)
        if (local.isEmpty()) {
            return emptyList()
        }
        val localPhones = local.map { it.phone }.distinct()
        // Matching uses masked phones so that a remote phone given either in full or already
        // masked finds the same local entry.
        val localByMaskedPhone = buildUniqueLocalByMaskedPhone(local)
        // A failure of the lookup propagates, so the load fails and is retried on the next call.
        val remoteContacts = api.getRegisteredContacts(
            userId = accessToken,
            phoneList = localPhones
        )
        if (remoteContacts.isEmpty()) {
            return emptyList()
        }
        // The friend and pending-request lookups are best effort: a failure yields an empty list,
        // so relations fall back to the remote relation field and then to CAN_ADD.
        val friends = runCatching { api.getFriends(userId = accessToken) }.getOrDefault(emptyList())
        val pendingRequests = runCatching {
            tasksApi.getTodos(
                userId = accessToken,
                status = TodoStatus.PENDING,
                type = TodoType.FRIEND_REQUEST
            )
        }.getOrDefault(emptyList())
        // Insertion order keeps the first remote row per case-insensitive user id; later
        // duplicates are skipped.
        val dedupedByUserId = linkedMapOf<String, PhoneContactInviteItem>()
        remoteContacts.forEach { remote ->
            val uid = normalizeUserId(remote.userId)
            if (uid.isBlank() || dedupedByUserId.containsKey(uid)) {
                return@forEach
            }
            val mapped = resolveRegisteredContact(
                remote = remote,
                localByMaskedPhone = localByMaskedPhone,
                friends = friends,
                pendingRequests = pendingRequests
            ) ?: return@forEach
            dedupedByUserId[uid] = mapped
        }
        // Letter sections come first and "#" comes last, then rows sort by tag and by sortKey. For
        // example, "alice" files under A, while "9Lives" has '9' as its first letter-or-digit and
        // goes to "#".
        return dedupedByUserId.values
            .toList()
            .sortedWith(
                compareBy<PhoneContactInviteItem>(
                    { if (it.sectionTag == "#") 1 else 0 },
                    { it.sectionTag },
                    { it.sortKey }
                )
            )
    }

    private fun resolveRegisteredContact(
        remote: UserSearchResult,
        localByMaskedPhone: Map<String, LocalPhoneContact>,
        friends: List<Friend>,
        pendingRequests: List<TodoItem>
    ): PhoneContactInviteItem? {
        val uid = remote.userId.trim()
        if (uid.isBlank()) {
            return null
        }
        // No local candidate exists when the masked phone was ambiguous or absent locally; the
        // name then comes from the nickname or the localized unknown-name text.
        val localCandidate = localByMaskedPhone[maskPhone(remote.phone)]
        val relationState = resolveRelationState(
            remote = remote,
            friends = friends,
            pendingRequests = pendingRequests
        )
        // The subtitle shows userCode, or the raw userId when userCode is blank.
        val fallbackId = L10n.text(
            R.string.pages_friends_id_format,
            remote.userCode.ifBlank { remote.userId }
        )
        val name = firstNonBlank(
            localCandidate?.name.orEmpty(),
            remote.nickname,
            L10n.text(R.string.pages_friend_phone_contacts_unknown_name)
        )
        // The full local number is preferred over the remote one, which may be masked.
        val phone = localCandidate?.phone ?: remote.phone.trim()
        return PhoneContactInviteItem(
            displayName = name,
            phone = phone,
            userId = remote.userId,
            avatar = remote.avatar,
            subtitle = fallbackId,
            relationState = relationState,
            sectionTag = resolveSectionTag(name),
            sortKey = resolveSortKey(
                name = name,
                phone = firstNonBlank(phone, remote.userId)
            )
        )
    }

    private fun resolveRelationState(
        remote: UserSearchResult,
        friends: List<Friend>,
        pendingRequests: List<TodoItem>
    ): AddFriendRelationState {
        val normalizedUserId = normalizeUserId(remote.userId)
        // Requests sent from this screen take precedence over the remote relation.
        if (normalizedUserId.isNotBlank() && pendingRequestUserIds.contains(normalizedUserId)) {
            return AddFriendRelationState.REQUEST_SENT
        }
        val normalizedRelation = remote.relation.trim().lowercase()
        // Every pending variant, including "pending_received", is shown as REQUEST_SENT; any
        // unrecognised value falls through to the local checks.
        when (normalizedRelation) {
            "self" -> return AddFriendRelationState.SELF
            "friend" -> return AddFriendRelationState.FRIEND
            "pending", "pending_sent", "pending_received" -> return AddFriendRelationState.REQUEST_SENT
        }
        if (friends.any { it.userId == remote.userId }) {
            return AddFriendRelationState.FRIEND
        }
        if (pendingRequests.any { todo ->
                val relatedUserId = todo.relatedUserId.ifBlank { todo.relatedId }
                relatedUserId.trim().equals(remote.userId, ignoreCase = true)
            }
        ) {
            return AddFriendRelationState.REQUEST_SENT
        }
        return AddFriendRelationState.CAN_ADD
    }

    /**
     * Keeps only masks that map to a single distinct full number. For example, 13812345678 and
     * 13899995678 both mask to 138****5678, so that key is dropped rather than risk attaching the
     * wrong name.
     */
    private fun buildUniqueLocalByMaskedPhone(localContacts: List<LocalPhoneContact>): Map<String, LocalPhoneContact> {
        val grouped = linkedMapOf<String, MutableList<LocalPhoneContact>>()
        localContacts.forEach { contact ->
            val maskedPhone = maskPhone(contact.phone)
            if (maskedPhone.isBlank() || maskedPhone == "-") {
                return@forEach
            }
            grouped.getOrPut(maskedPhone) { mutableListOf() }.add(contact)
        }
        val unique = linkedMapOf<String, LocalPhoneContact>()
        grouped.forEach { (maskedPhone, contacts) ->
            val phones = contacts.mapTo(hashSetOf()) { it.phone }
            if (phones.size == 1) {
                unique[maskedPhone] = contacts.first()
            }
        }
        return unique
    }

    private fun normalizeUserId(raw: String): String {
        return raw.trim().lowercase()
    }

    /**
     * The returned value is trimmed; an empty string comes back only when every argument is blank.
     */
    private fun firstNonBlank(vararg values: String): String {
        values.forEach { value ->
            val normalized = value.trim()
            if (normalized.isNotEmpty()) {
                return normalized
            }
        }
        return ""
    }

    /**
     * Rows come sorted by localized display name and are keyed by normalised phone, so the first
     * name seen for a number wins. A blank name becomes the localized unknown-name text.
     */
    private suspend fun queryLocalPhoneContacts(context: Context): List<LocalPhoneContact> {
        return withContext(Dispatchers.IO) {
            val resolver = context.contentResolver
            val rows = linkedMapOf<String, String>()
            val uri = ContactsContract.CommonDataKinds.Phone.CONTENT_URI
            val projection = arrayOf(
                ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
                ContactsContract.CommonDataKinds.Phone.NUMBER
            )
            resolver.query(
                uri,
                projection,
                null,
                null,
                "${ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME} COLLATE LOCALIZED ASC"
            )?.use { cursor ->
                val nameIndex = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME)
                val numberIndex = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER)
                while (cursor.moveToNext()) {
                    // A missing column makes every row skip, giving an empty result.
                    if (nameIndex < 0 || numberIndex < 0) {
                        continue
                    }
                    val name = cursor.getString(nameIndex).orEmpty().trim()
                    val phone = normalizePhone(cursor.getString(numberIndex).orEmpty())
                    if (phone.isBlank()) {
                        continue
                    }
                    if (!rows.containsKey(phone)) {
                        rows[phone] = name.ifBlank {
                            L10n.text(R.string.pages_friend_phone_contacts_unknown_name)
                        }
                    }
                }
            }
            rows.entries.map { entry ->
                LocalPhoneContact(
                    name = entry.value,
                    phone = entry.key
                )
            }
        }
    }

    /**
     * Uses the first letter or digit of the transliterated name and returns it only if it is A–Z;
     * digits, other scripts and a blank name give "#".
     */
    private fun resolveSectionTag(name: String): String {
        val head = transliterate(name).firstOrNull { it.isLetterOrDigit() } ?: return "#"
        val upper = head.uppercaseChar()
        return if (upper in 'A'..'Z') {
            upper.toString()
        } else {
            "#"
        }
    }

    /**
     * For example, name "Bob" with phone 13812345678 gives "bob_13812345678", so equal names order
     * by phone.
     */
    private fun resolveSortKey(name: String, phone: String): String {
        return transliterate(name).lowercase() + "_" + phone
    }

    private fun transliterate(value: String): String {
        // A blank name becomes "#" before transliteration.
        val source = value.trim().ifBlank { "#" }
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            return source
        }
        // A null or blank transliteration result falls back to the trimmed source.
        return transliterator?.transliterate(source).orEmpty().ifBlank { source }
    }

    /**
     * Keeps digits only and takes the last 11, which drops a leading country code. For example,
     * "+86 138-1234-5678" becomes "8613812345678" and then "13812345678". Anything not matching
     * phoneRegex returns "".
     */
    private fun normalizePhone(raw: String): String {
        val normalized = raw.filter { it.isDigit() }
        if (normalized.isBlank()) {
            return ""
        }
        val tail = if (normalized.length >= 11) {
            normalized.takeLast(11)
        } else {
            normalized
        }
        return if (phoneRegex.matches(tail)) {
            tail
        } else {
            ""
        }
    }

    /**
     * Replaces the characters at positions 3–6. Input shorter than 7 characters comes back trimmed
     * and unmasked, or as "-" when blank.
     */
    private fun maskPhone(raw: String): String {
        val phone = raw.trim()
        if (phone.length < 7) {
            return phone.ifBlank { "-" }
        }
        return phone.replaceRange(3, 7, "****")
    }
}
