// Stand-in for the Tencent IM SDK (com.tencent.imsdk.v2), which no registry serves.
package com.tencent.imsdk.v2;

/** A group member as listed by V2TIMGroupManager.getGroupMemberList. */
public class V2TIMGroupMemberFullInfo extends V2TIMGroupMemberInfo {
    V2TIMGroupMemberFullInfo(String userID) {
        super(userID);
    }

    /** No avatars are kept. */
    public String getFaceUrl() {
        return "";
    }
}
