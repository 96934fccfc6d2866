// Stand-in for the Tencent IM SDK (com.tencent.imsdk.v2), which no registry serves.
package com.tencent.imsdk.v2;

import static com.tencent.imsdk.v2.InMemoryIMServer.SERVER;

/**
 * Tells the server whether the app is in the foreground. This stand-in has no offline push
 * channel, so the calls only check that a user is logged in.
 */
public class V2TIMOfflinePushManager {
    V2TIMOfflinePushManager() {
    }

    public void doBackground(int unreadCount, V2TIMCallback callback) {
        SERVER.run(callback, SERVER::meId);
    }

    public void doForeground(V2TIMCallback callback) {
        SERVER.run(callback, SERVER::meId);
    }
}
