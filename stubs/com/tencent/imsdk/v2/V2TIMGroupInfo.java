// Stand-in for the Tencent IM SDK (com.tencent.imsdk.v2), which no registry serves.
package com.tencent.imsdk.v2;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/** A group as the server keeps it; built by the app only to name a group and a new notification for setGroupInfo. */
public class V2TIMGroupInfo {
    String groupID = "";
    String groupName = "";
    String owner = "";
    String notification;
    final Set<String> members = new CopyOnWriteArraySet<>();

    public String getGroupID() {
        return groupID;
    }

    public void setGroupID(String groupID) {
        this.groupID = InMemoryIMServer.s(groupID);
    }

    public String getGroupName() {
        return groupName;
    }

    public String getOwner() {
        return owner;
    }

    public int getMemberCount() {
        return members.size();
    }

    /** No avatars or introductions are kept. */
    public String getFaceUrl() {
        return "";
    }

    public String getIntroduction() {
        return "";
    }

    /** The announcement; null leaves it as it is. */
    public void setNotification(String notification) {
        this.notification = notification;
    }
}
