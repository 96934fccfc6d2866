// Stand-in for the Tencent TIMPush SDK (com.tencent.qcloud.tim.push), which no registry serves.
package com.tencent.qcloud.tim.push;

import android.content.Context;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Push registration and events. There is no vendor push channel here and no notification is
 * posted: pushes and taps reach the listeners through receivePushMessage, revokePushMessage and
 * clickNotification, the way the system would hand them over.
 */
public class TIMPushManager {
    private static final int ERR_INVALID_APP_ID = 1;
    private static final TIMPushManager INSTANCE = new TIMPushManager();

    private final List<TIMPushListener> listeners = new CopyOnWriteArrayList<>();
    private String registrationID = "";

    private TIMPushManager() {
    }

    public static TIMPushManager getInstance() {
        return INSTANCE;
    }

    /** Registers this install (appKey may be null); the registration id stays until unRegisterPush. */
    public void registerPush(Context context, int sdkAppId, String appKey, TIMPushCallback<String> callback) {
        String id;
        synchronized (this) {
            if (sdkAppId > 0 && registrationID.isEmpty()) registrationID = UUID.randomUUID().toString().replace("-", "");
            id = registrationID;
        }
        if (sdkAppId <= 0) callback.onError(ERR_INVALID_APP_ID, "invalid sdkAppId " + sdkAppId, null);
        else callback.onSuccess(id);
    }

    public void unRegisterPush(TIMPushCallback<String> callback) {
        synchronized (this) {
            registrationID = "";
        }
        callback.onSuccess("");
    }

    /** "" while not registered. */
    public void getRegistrationID(TIMPushCallback<String> callback) {
        String id;
        synchronized (this) {
            id = registrationID;
        }
        callback.onSuccess(id);
    }

    public void addPushListener(TIMPushListener listener) {
        listeners.add(listener);
    }

    /** Nothing to do: this stand-in never posts a notification, in the foreground or not. */
    public void disablePostNotificationInForeground(boolean disable) {
    }

    /** A push arrived for this install. */
    public void receivePushMessage(TIMPushMessage message) {
        for (TIMPushListener listener : listeners) listener.onRecvPushMessage(message);
    }

    /** The push with this id was withdrawn. */
    public void revokePushMessage(String messageID) {
        for (TIMPushListener listener : listeners) listener.onRevokePushMessage(messageID);
    }

    /** The user tapped a push notification carrying ext. */
    public void clickNotification(String ext) {
        for (TIMPushListener listener : listeners) listener.onNotificationClicked(ext == null ? "" : ext);
    }
}
