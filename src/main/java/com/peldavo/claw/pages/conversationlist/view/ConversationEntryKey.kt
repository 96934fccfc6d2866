package com.peldavo.claw.pages.conversationlist.view

// Lazy list item key: the entry's stable key joined with its index.
internal object ConversationEntryKey : (Int, ConversationListEntry) -> String {
    /**
     * Example: stableKey "a" at index 3 gives "a_3", keeping duplicate stableKeys distinct.
     */
    override fun invoke(index: Int, entry: ConversationListEntry): String {
        return "${entry.stableKey}_$index"
    }
}
