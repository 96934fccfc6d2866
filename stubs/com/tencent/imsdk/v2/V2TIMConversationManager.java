// Stand-in for the Tencent IM SDK (com.tencent.imsdk.v2), which no registry serves.
package com.tencent.imsdk.v2;

import static com.tencent.imsdk.v2.InMemoryIMServer.SERVER;

/**
 * The logged-in user's conversations; conversation ids are "c2c_" + user id and "group_" + group
 * id. Calls on an id the user has no conversation for fail.
 */
public class V2TIMConversationManager {
    V2TIMConversationManager() {
    }

    /** Pages from nextSeq (0 for the first page); keep asking with the result's nextSeq until it isFinished. */
    public void getConversationList(long nextSeq, int count, V2TIMValueCallback<V2TIMConversationResult> callback) {
        SERVER.get(callback, () -> SERVER.conversationPage(nextSeq, count));
    }

    /** Removes the conversation with the user's view of its messages; a new message starts it again. */
    public void deleteConversation(String conversationID, V2TIMCallback callback) {
        SERVER.run(callback, () -> SERVER.me().conversations.remove(SERVER.myConversation(conversationID).getConversationID()));
    }

    public void pinConversation(String conversationID, boolean isPinned, V2TIMCallback callback) {
        SERVER.run(callback, () -> SERVER.myConversation(conversationID).pinned = isPinned);
    }

    /** Marks the conversation read. */
    public void cleanConversationUnreadMessageCount(String conversationID, V2TIMCallback callback) {
        SERVER.run(callback, () -> SERVER.myConversation(conversationID).unreadCount = 0);
    }
}
