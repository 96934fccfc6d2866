// Stand-in for the Tencent IM SDK (com.tencent.imsdk.v2), which no registry serves.
package com.tencent.imsdk.v2;

/** A group member; no remarks, name cards or nicknames are kept, so a member is known by its id. */
public class V2TIMGroupMemberInfo {
    private final String userID;

    V2TIMGroupMemberInfo(String userID) {
        this.userID = userID;
    }

    public String getUserID() {
        return userID;
    }

    public String getFriendRemark() {
        return "";
    }

    public String getNameCard() {
        return "";
    }

    public String getNickName() {
        return "";
    }
}
