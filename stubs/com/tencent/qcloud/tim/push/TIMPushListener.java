// Stand-in for the Tencent TIMPush SDK (com.tencent.qcloud.tim.push), which no registry serves.
package com.tencent.qcloud.tim.push;

/** Push events, raised through TIMPushManager's receivePushMessage, revokePushMessage and clickNotification. */
public abstract class TIMPushListener {
    public void onRecvPushMessage(TIMPushMessage message) {
    }

    public void onRevokePushMessage(String messageID) {
    }

    public void onNotificationClicked(String ext) {
    }
}
