// Stand-in for the Tencent IM SDK (com.tencent.imsdk.v2), which no registry serves.
package com.tencent.imsdk.v2;

import static com.tencent.imsdk.v2.InMemoryIMServer.SERVER;

import java.util.ArrayList;
import java.util.List;

/** The client of InMemoryIMServer: the one user logged in in this process. */
public class V2TIMManager {
    static final int V2TIM_STATUS_LOGINED = 1;
    static final int V2TIM_STATUS_LOGOUT = 3;

    private static final V2TIMManager INSTANCE = new V2TIMManager();
    private static final V2TIMMessageManager MESSAGE_MANAGER = new V2TIMMessageManager();
    private static final V2TIMConversationManager CONVERSATION_MANAGER = new V2TIMConversationManager();
    private static final V2TIMGroupManager GROUP_MANAGER = new V2TIMGroupManager();
    private static final V2TIMOfflinePushManager OFFLINE_PUSH_MANAGER = new V2TIMOfflinePushManager();

    volatile boolean initialized;
    volatile V2TIMSDKListener sdkListener;
    volatile String loginUser = "";
    volatile int loginStatus = V2TIM_STATUS_LOGOUT;

    private V2TIMManager() {
    }

    public static V2TIMManager getInstance() {
        return INSTANCE;
    }

    public static V2TIMMessageManager getMessageManager() {
        return MESSAGE_MANAGER;
    }

    public static V2TIMConversationManager getConversationManager() {
        return CONVERSATION_MANAGER;
    }

    public static V2TIMGroupManager getGroupManager() {
        return GROUP_MANAGER;
    }

    public static V2TIMOfflinePushManager getOfflinePushManager() {
        return OFFLINE_PUSH_MANAGER;
    }

    /** False for an app id that is not positive; login needs a successful init first. */
    public boolean initSDK(int sdkAppID, V2TIMSDKListener listener) {
        if (sdkAppID <= 0) return false;
        sdkListener = listener;
        initialized = true;
        return true;
    }

    /** Refused when the sig is blank or has expired (the error's desc then names the UserSig). */
    public void login(String userID, String userSig, V2TIMCallback callback) {
        SERVER.run(callback, () -> SERVER.login(userID, userSig));
    }

    public void logout(V2TIMCallback callback) {
        SERVER.run(callback, () -> {
            loginUser = "";
            loginStatus = V2TIM_STATUS_LOGOUT;
        });
    }

    /** The logged-in user's id, "" when nobody is logged in. */
    public String getLoginUser() {
        return loginUser;
    }

    public int getLoginStatus() {
        return loginStatus;
    }

    /** The profiles of the users the server knows; unknown ids are left out. */
    public void getUsersInfo(List<String> userIDList, V2TIMValueCallback<List<V2TIMUserFullInfo>> callback) {
        SERVER.get(callback, () -> {
            SERVER.meId();
            List<V2TIMUserFullInfo> found = new ArrayList<>();
            for (String id : userIDList) {
                if (SERVER.hasUser(id)) found.add(new V2TIMUserFullInfo(id));
            }
            return found;
        });
    }
}
