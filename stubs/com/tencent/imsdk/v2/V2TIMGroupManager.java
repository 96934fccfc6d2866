// Stand-in for the Tencent IM SDK (com.tencent.imsdk.v2), which no registry serves.
package com.tencent.imsdk.v2;

import static com.tencent.imsdk.v2.InMemoryIMServer.SERVER;

import java.util.ArrayList;
import java.util.List;

/** Groups, as the logged-in user: anyone may join a group; members see join and quit tips. */
public class V2TIMGroupManager {
    V2TIMGroupManager() {
    }

    /** The creator owns the group and is its first member; fails when the id is in use. */
    public void createGroup(String groupID, String groupName, V2TIMValueCallback<String> callback) {
        SERVER.get(callback, () -> SERVER.createGroup(groupID, groupName));
    }

    /** Fails for an unknown group or a member. */
    public void joinGroup(String groupID, V2TIMCallback callback) {
        SERVER.run(callback, () -> SERVER.joinGroup(groupID));
    }

    /** Fails for an unknown group or a non-member. */
    public void quitGroup(String groupID, V2TIMCallback callback) {
        SERVER.run(callback, () -> SERVER.quitGroup(groupID));
    }

    /** One result per id: resultCode 0 with the group, or non-zero with no group when it does not exist. */
    public void getGroupsInfo(List<String> groupIDList, V2TIMValueCallback<List<V2TIMGroupInfoResult>> callback) {
        SERVER.get(callback, () -> {
            SERVER.meId();
            List<V2TIMGroupInfoResult> results = new ArrayList<>();
            for (String id : groupIDList) {
                V2TIMGroupInfo group = SERVER.groups.get(InMemoryIMServer.s(id));
                results.add(new V2TIMGroupInfoResult(group == null ? InMemoryIMServer.ERR_NOT_FOUND : 0, group));
            }
            return results;
        });
    }

    /** Pages from nextSeq 0; the result's nextSeq is 0 after the last page. */
    public void getGroupMemberList(String groupID, long nextSeq, V2TIMValueCallback<V2TIMGroupMemberInfoResult> callback) {
        SERVER.get(callback, () -> {
            SERVER.meId();
            return SERVER.memberPage(groupID, nextSeq);
        });
    }

    /** A member sets the group's notification (announcement): the one of info, when it is not null. */
    public void setGroupInfo(V2TIMGroupInfo info, V2TIMCallback callback) {
        SERVER.run(callback, () -> {
            V2TIMGroupInfo group = SERVER.myGroup(info.groupID);
            if (info.notification != null) group.notification = info.notification;
        });
    }
}
