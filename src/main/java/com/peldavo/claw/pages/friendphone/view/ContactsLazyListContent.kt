/*
 * Builds the LazyList content for a grouped contact list. For each section key, in the given
 * order, it adds a header item and then a card item with that section's contacts.
 */
package com.peldavo.claw.pages.friendphone.view

import androidx.compose.foundation.lazy.LazyListScope
import com.peldavo.claw.pages.friendadd.viewmodel.AddFriendRelationState
import com.peldavo.claw.pages.friendphone.viewmodel.FriendPhoneContactsViewModel
import com.peldavo.claw.pages.friendphone.viewmodel.PhoneContactInviteItem

private fun ContactsLazyListContent(
    sectionKeys: List<String>,
    grouped: Map<String, List<PhoneContactInviteItem>>,
    viewModel: FriendPhoneContactsViewModel,
): LazyListScope.() -> Unit = {
    sectionKeys.forEach { sectionKey ->
        item(key = "section_header_$sectionKey") {
            ContactSectionHeader(title = sectionKey)
        }

        // Item keys include the section name, so each entry in sectionKeys must be unique or the
        // lazy list gets duplicate keys. A key missing from grouped shows an empty card.
        item(key = "section_card_$sectionKey") {
            ContactSectionCard(
                contacts = grouped[sectionKey].orEmpty(),
                onInviteClicked = { contact ->
                    when (contact.relationState) {
                        AddFriendRelationState.CAN_ADD -> viewModel.sendInvite(contact.userId)
                        AddFriendRelationState.FRIEND -> navigateToChat(contact)
                        else -> Unit
                    }
                },
            )
        }
    }
}
