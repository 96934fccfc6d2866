// Stand-in for the Tencent IM SDK (com.tencent.imsdk.v2), which no registry serves.
package com.tencent.imsdk.v2;

import static com.tencent.imsdk.v2.InMemoryIMServer.SERVER;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Creates, sends and reads messages as the logged-in user. */
public class V2TIMMessageManager {
    final List<V2TIMAdvancedMsgListener> listeners = new CopyOnWriteArrayList<>();

    V2TIMMessageManager() {
    }

    public void addAdvancedMsgListener(V2TIMAdvancedMsgListener listener) {
        listeners.add(listener);
    }

    public V2TIMMessage createTextMessage(String text) {
        return new V2TIMMessage(V2TIMMessage.V2TIM_ELEM_TYPE_TEXT, new V2TIMTextElem(text));
    }

    /** A text that mentions users; __kImSDK_MesssageAtALL__ in the list mentions everyone. */
    public V2TIMMessage createTextAtMessage(String text, List<String> atUserList) {
        V2TIMMessage msg = createTextMessage(text);
        msg.groupAtUserList = new ArrayList<>(atUserList);
        return msg;
    }

    public V2TIMMessage createCustomMessage(byte[] data, String description) {
        return new V2TIMMessage(V2TIMMessage.V2TIM_ELEM_TYPE_CUSTOM, new V2TIMCustomElem(data, description));
    }

    public V2TIMMessage createImageMessage(String imagePath) {
        return new V2TIMMessage(V2TIMMessage.V2TIM_ELEM_TYPE_IMAGE, new V2TIMImageElem(imagePath));
    }

    public V2TIMMessage createSoundMessage(String soundPath, int duration) {
        return new V2TIMMessage(V2TIMMessage.V2TIM_ELEM_TYPE_SOUND, new V2TIMSoundElem(soundPath, duration));
    }

    public V2TIMMessage createVideoMessage(String videoFilePath, int duration, String snapshotPath) {
        return new V2TIMMessage(V2TIMMessage.V2TIM_ELEM_TYPE_VIDEO, new V2TIMVideoElem(videoFilePath, duration, snapshotPath));
    }

    public V2TIMMessage createFileMessage(String filePath, String fileName) {
        return new V2TIMMessage(V2TIMMessage.V2TIM_ELEM_TYPE_FILE, new V2TIMFileElem(filePath, fileName));
    }

    /**
     * Sends to a user (receiver) or a group (groupID, which wins when both are set; the sender
     * must be a member). The callback gets the same message, now with its status and timestamp.
     */
    public void sendMessage(V2TIMMessage message, String receiver, String groupID, V2TIMValueCallback<V2TIMMessage> callback) {
        SERVER.get(callback, () -> SERVER.post(SERVER.meId(), message, receiver, groupID, true));
    }

    /** Newest first: up to count messages older than lastMsg (or the newest when lastMsg is null). */
    public void getC2CHistoryMessageList(String userID, int count, V2TIMMessage lastMsg, V2TIMValueCallback<List<V2TIMMessage>> callback) {
        SERVER.get(callback, () -> SERVER.history(userID, "", count, lastMsg));
    }

    /** Newest first: up to count messages older than lastMsg (or the newest when lastMsg is null). */
    public void getGroupHistoryMessageList(String groupID, int count, V2TIMMessage lastMsg, V2TIMValueCallback<List<V2TIMMessage>> callback) {
        SERVER.get(callback, () -> SERVER.history("", groupID, count, lastMsg));
    }

    /** The sent messages with these ids; unknown ids are left out. */
    public void findMessages(List<String> messageIDList, V2TIMValueCallback<List<V2TIMMessage>> callback) {
        SERVER.get(callback, () -> SERVER.find(messageIDList));
    }

    /** Only the sender may revoke; the message's status becomes V2TIM_MSG_STATUS_LOCAL_REVOKED. */
    public void revokeMessage(V2TIMMessage msg, V2TIMCallback callback) {
        SERVER.run(callback, () -> SERVER.revoke(msg.msgID, SERVER.meId()));
    }

    /** Empties the logged-in user's view of the conversation; others keep theirs. */
    public void clearC2CHistoryMessage(String userID, V2TIMCallback callback) {
        SERVER.run(callback, () -> SERVER.clear(userID, ""));
    }

    public void clearGroupHistoryMessage(String groupID, V2TIMCallback callback) {
        SERVER.run(callback, () -> SERVER.clear("", groupID));
    }

    /** opt: 0 receive; 1 to 4 are the muted options (stored and reported, e.g. as the conversation's recvOpt). */
    public void setC2CReceiveMessageOpt(List<String> userIDList, int opt, V2TIMCallback callback) {
        SERVER.run(callback, () -> {
            InMemoryIMServer.User me = SERVER.me();
            for (String id : userIDList) me.c2cOpt.put(id, opt);
        });
    }

    public void getC2CReceiveMessageOpt(List<String> userIDList, V2TIMValueCallback<List<V2TIMReceiveMessageOptInfo>> callback) {
        SERVER.get(callback, () -> {
            InMemoryIMServer.User me = SERVER.me();
            List<V2TIMReceiveMessageOptInfo> infos = new ArrayList<>();
            for (String id : userIDList) infos.add(new V2TIMReceiveMessageOptInfo(id, me.c2cOpt.getOrDefault(id, 0)));
            return infos;
        });
    }

    /** Fails for a group that does not exist. */
    public void setGroupReceiveMessageOpt(String groupID, int opt, V2TIMCallback callback) {
        SERVER.run(callback, () -> {
            SERVER.me().groupOpt.put(SERVER.group(groupID).groupID, opt);
        });
    }

    /** There is no account-wide do-not-disturb setting here: every account receives all (0). */
    public void getAllReceiveMessageOpt(V2TIMValueCallback<V2TIMReceiveMessageOptInfo> callback) {
        SERVER.get(callback, () -> new V2TIMReceiveMessageOptInfo(SERVER.meId(), 0));
    }
}
