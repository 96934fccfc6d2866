// Stand-in for the Tencent IM SDK (com.tencent.imsdk.v2), which no registry serves.
package com.tencent.imsdk.v2;

import java.util.ArrayList;
import java.util.List;

/** One user's conversation: that user's view of its messages, unread count, pin and receive option. */
public class V2TIMConversation {
    private static final int V2TIM_C2C = 1;
    private static final int V2TIM_GROUP = 2;

    private final InMemoryIMServer.User owner;
    private final String userID;
    private final String groupID;
    final List<V2TIMMessage> messages = new ArrayList<>();
    volatile int unreadCount;
    volatile boolean pinned;
    volatile long activity = System.currentTimeMillis();

    V2TIMConversation(InMemoryIMServer.User owner, String userID, String groupID) {
        this.owner = owner;
        this.userID = userID;
        this.groupID = groupID;
    }

    static String idOf(String userID, String groupID) {
        return groupID.isEmpty() ? "c2c_" + userID : "group_" + groupID;
    }

    public String getConversationID() {
        return idOf(userID, groupID);
    }

    public int getType() {
        return groupID.isEmpty() ? V2TIM_C2C : V2TIM_GROUP;
    }

    /** The other user; "" for a group conversation. */
    public String getUserID() {
        return userID;
    }

    public String getGroupID() {
        return groupID;
    }

    /** The group's name, or the other user's id (no nicknames are kept). */
    public String getShowName() {
        V2TIMGroupInfo group = groupID.isEmpty() ? null : InMemoryIMServer.SERVER.groups.get(groupID);
        return group != null ? group.getGroupName() : groupID.isEmpty() ? userID : groupID;
    }

    /** No avatars are kept. */
    public String getFaceUrl() {
        return "";
    }

    /** Null once the history is cleared. */
    public V2TIMMessage getLastMessage() {
        synchronized (InMemoryIMServer.SERVER) {
            return messages.isEmpty() ? null : messages.get(messages.size() - 1);
        }
    }

    /** No drafts are kept. */
    public String getDraftText() {
        return "";
    }

    public long getDraftTimestamp() {
        return 0L;
    }

    public int getUnreadCount() {
        return unreadCount;
    }

    public boolean isPinned() {
        return pinned;
    }

    /** 0 receives; 1 to 4 are the muted options set through V2TIMMessageManager. */
    public int getRecvOpt() {
        return groupID.isEmpty() ? owner.c2cOpt.getOrDefault(userID, 0) : owner.groupOpt.getOrDefault(groupID, 0);
    }
}
