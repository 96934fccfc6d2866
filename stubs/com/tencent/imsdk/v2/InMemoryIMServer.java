// Stand-in for the Tencent IM SDK (com.tencent.imsdk.v2), which no registry serves: its server, kept in memory.
package com.tencent.imsdk.v2;

import android.graphics.BitmapFactory;
import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

/**
 * The IM server of this process. Every user has a store (conversations, each holding that user's
 * view of the messages, unread count, pin and receive options); messages and groups are shared.
 * V2TIMManager is the client of the one user logged in here: events for that user go to the
 * listeners registered on the SDK, after the server lock is released.
 *
 * The public static methods are the server's own API, the one a backend uses: send as any user
 * (e.g. an agent), revoke any message, expire a user's sig.
 */
public final class InMemoryIMServer {
    static final int ERR_INVALID_PARAMETER = 1;
    static final int ERR_NOT_INITIALIZED = 2;
    static final int ERR_NOT_LOGGED_IN = 3;
    static final int ERR_NOT_FOUND = 4;
    static final int ERR_NOT_GROUP_MEMBER = 5;
    static final int ERR_ALREADY_EXISTS = 6;
    static final int ERR_NOT_ALLOWED = 7;
    static final int ERR_NOT_SUPPORTED = 8;
    static final int ERR_USER_SIG = 70003;
    private static final int MEMBER_PAGE_SIZE = 100;

    static final InMemoryIMServer SERVER = new InMemoryIMServer();

    static final class User {
        final String id;
        String sig = "";
        final Set<String> expiredSigs = new HashSet<>();
        final Map<String, V2TIMConversation> conversations = new LinkedHashMap<>();
        final Map<String, Integer> c2cOpt = new ConcurrentHashMap<>();
        final Map<String, Integer> groupOpt = new ConcurrentHashMap<>();

        User(String id) {
            this.id = id;
        }
    }

    static final class Failure extends RuntimeException {
        private static final long serialVersionUID = 1L;
        final int code;

        Failure(int code, String desc) {
            super(desc);
            this.code = code;
        }
    }

    private final Map<String, User> users = new HashMap<>();
    final Map<String, V2TIMGroupInfo> groups = new ConcurrentHashMap<>();
    private final Map<String, V2TIMMessage> messages = new HashMap<>();
    private final List<Runnable> outbox = new ArrayList<>();
    private long seq;
    private long lastTimestamp;

    private InMemoryIMServer() {
    }

    /** Sends msg from senderID to a user (receiver) or a group (groupID, which wins when both are set). */
    public static void sendMessage(String senderID, V2TIMMessage msg, String receiver, String groupID) {
        SERVER.get(null, () -> SERVER.post(senderID, msg, receiver, groupID, false));
    }

    /** Revokes a message on its sender's behalf; the online participant is told. */
    public static void revokeMessage(String msgID) {
        SERVER.get(null, () -> SERVER.revoke(msgID, null));
    }

    /**
     * Expires the sig the user last logged in with: it is refused from now on, and if the user is
     * logged in here, the client is logged out and told through V2TIMSDKListener.onUserSigExpired.
     */
    public static void expireUserSig(String userID) {
        SERVER.get(null, () -> {
            User user = SERVER.users.get(userID);
            if (user == null || user.sig.isEmpty()) return null;
            user.expiredSigs.add(user.sig);
            V2TIMManager client = V2TIMManager.getInstance();
            if (SERVER.online(userID)) {
                client.loginUser = "";
                client.loginStatus = V2TIMManager.V2TIM_STATUS_LOGOUT;
                V2TIMSDKListener listener = client.sdkListener;
                if (listener != null) SERVER.outbox.add(listener::onUserSigExpired);
            }
            return null;
        });
    }

    /**
     * Runs work under the server lock, then answers the callback exactly once and delivers the
     * events the work queued. Without a callback a failure is thrown instead.
     */
    <T> void get(V2TIMValueCallback<T> callback, Supplier<T> work) {
        T result = null;
        Failure failure = null;
        List<Runnable> events;
        synchronized (this) {
            try {
                result = work.get();
            } catch (RuntimeException e) {
                failure = e instanceof Failure ? (Failure) e : new Failure(ERR_INVALID_PARAMETER, String.valueOf(e));
            }
            events = new ArrayList<>(outbox);
            outbox.clear();
        }
        // The callback runs on the calling thread before get returns, whereas the SDK answers its
        // callbacks asynchronously. Code that expects the answer to arrive later sees it at once
        // here.
        if (callback != null) {
            if (failure == null) callback.onSuccess(result);
            else callback.onError(failure.code, failure.getMessage());
        }
        for (Runnable event : events) event.run();
        if (callback == null && failure != null) throw failure;
    }

    void run(V2TIMCallback callback, Runnable work) {
        get(new V2TIMValueCallback<Object>() {
            @Override
            public void onSuccess(Object ignored) {
                callback.onSuccess();
            }

            @Override
            public void onError(int code, String desc) {
                callback.onError(code, desc);
            }
        }, () -> {
            work.run();
            return null;
        });
    }

    void login(String userID, String userSig) {
        V2TIMManager client = V2TIMManager.getInstance();
        if (!client.initialized) throw new Failure(ERR_NOT_INITIALIZED, "SDK not initialized");
        if (blank(userID)) throw new Failure(ERR_INVALID_PARAMETER, "blank user id");
        if (blank(userSig)) throw new Failure(ERR_USER_SIG, "UserSig is blank");
        User user = user(userID);
        // Any non-blank sig that has not been expired through expireUserSig is accepted. The SDK
        // has its server check the UserSig instead, so a wrong sig still logs in here.
        if (user.expiredSigs.contains(userSig)) throw new Failure(ERR_USER_SIG, "UserSig expired");
        user.sig = userSig;
        client.loginUser = userID;
        client.loginStatus = V2TIMManager.V2TIM_STATUS_LOGINED;
    }

    String meId() {
        V2TIMManager client = V2TIMManager.getInstance();
        if (client.loginStatus != V2TIMManager.V2TIM_STATUS_LOGINED) throw new Failure(ERR_NOT_LOGGED_IN, "not logged in");
        return client.loginUser;
    }

    User me() {
        return user(meId());
    }

    boolean hasUser(String userID) {
        return users.containsKey(userID);
    }

    private User user(String id) {
        return users.computeIfAbsent(id, User::new);
    }

    private boolean online(String userID) {
        V2TIMManager client = V2TIMManager.getInstance();
        return client.loginStatus == V2TIMManager.V2TIM_STATUS_LOGINED && client.loginUser.equals(userID);
    }

    V2TIMGroupInfo group(String groupID) {
        V2TIMGroupInfo group = groups.get(s(groupID));
        if (group == null) throw new Failure(ERR_NOT_FOUND, "group not found: " + groupID);
        return group;
    }

    V2TIMGroupInfo myGroup(String groupID) {
        V2TIMGroupInfo group = group(groupID);
        if (!group.members.contains(meId())) throw new Failure(ERR_NOT_GROUP_MEMBER, "not a member of group " + groupID);
        return group;
    }

    V2TIMConversation conversation(User user, String peer, String groupID) {
        return user.conversations.computeIfAbsent(V2TIMConversation.idOf(peer, groupID), id -> new V2TIMConversation(user, peer, groupID));
    }

    /** A group message goes to every member; memberOnly also requires the sender to be one. */
    V2TIMMessage post(String senderID, V2TIMMessage msg, String receiver, String groupID, boolean memberOnly) {
        if (msg.seq != 0) throw new Failure(ERR_INVALID_PARAMETER, "message already sent");
        msg.status = V2TIMMessage.V2TIM_MSG_STATUS_SEND_FAIL;
        String group = blank(groupID) ? "" : groupID;
        String peer = !group.isEmpty() || blank(receiver) ? "" : receiver;
        if (group.isEmpty() && (peer.isEmpty() || blank(senderID))) throw new Failure(ERR_INVALID_PARAMETER, "no sender, receiver or group");
        if (!group.isEmpty() && memberOnly) myGroup(group);
        Set<String> members = group.isEmpty() ? null : group(group).members;
        msg.sender = s(senderID);
        msg.receiver = peer;
        msg.groupID = group;
        msg.seq = ++seq;
        msg.timestamp = lastTimestamp = Math.max(System.currentTimeMillis(), lastTimestamp + 1);
        msg.status = V2TIMMessage.V2TIM_MSG_STATUS_SEND_SUCC;
        messages.put(msg.msgID, msg);
        if (members != null) {
            for (String member : members) deliver(user(member), "", group, msg);
        } else {
            deliver(user(msg.sender), peer, "", msg);
            if (!peer.equals(msg.sender)) deliver(user(peer), msg.sender, "", msg);
        }
        return msg;
    }

    private void deliver(User user, String peer, String groupID, V2TIMMessage msg) {
        V2TIMConversation conversation = conversation(user, peer, groupID);
        conversation.messages.add(msg);
        conversation.activity = msg.timestamp;
        boolean self = user.id.equals(msg.sender);
        if (!self && msg.elemType != V2TIMMessage.V2TIM_ELEM_TYPE_GROUP_TIPS) conversation.unreadCount++;
        if (self || !online(user.id)) return;
        for (V2TIMAdvancedMsgListener listener : V2TIMManager.getMessageManager().listeners) {
            outbox.add(() -> listener.onRecvNewMessage(msg));
        }
    }

    /** revoker is the user revoking through the SDK (who must be the sender), or null for the server. */
    Void revoke(String msgID, String revoker) {
        V2TIMMessage msg = messages.get(s(msgID));
        if (msg == null) throw new Failure(ERR_NOT_FOUND, "message not found: " + msgID);
        if (revoker != null && !revoker.equals(msg.sender)) throw new Failure(ERR_NOT_ALLOWED, "only the sender may revoke");
        msg.status = V2TIMMessage.V2TIM_MSG_STATUS_LOCAL_REVOKED;
        V2TIMManager client = V2TIMManager.getInstance();
        User viewer = online(client.loginUser) ? users.get(client.loginUser) : null;
        if (viewer == null) return null;
        for (V2TIMConversation conversation : viewer.conversations.values()) {
            if (!conversation.messages.contains(msg)) continue;
            if (!viewer.id.equals(revoker)) {
                for (V2TIMAdvancedMsgListener listener : V2TIMManager.getMessageManager().listeners) {
                    outbox.add(() -> listener.onRecvMessageRevoked(msg.msgID));
                }
            }
        }
        return null;
    }

    List<V2TIMMessage> history(String peer, String groupID, int count, V2TIMMessage lastMsg) {
        V2TIMConversation conversation = me().conversations.get(V2TIMConversation.idOf(s(peer), s(groupID)));
        List<V2TIMMessage> page = new ArrayList<>();
        if (conversation == null) return page;
        for (int i = conversation.messages.size() - 1; i >= 0 && page.size() < count; i--) {
            V2TIMMessage msg = conversation.messages.get(i);
            if (lastMsg == null || msg.seq < lastMsg.seq) page.add(msg);
        }
        return page;
    }

    List<V2TIMMessage> find(List<String> msgIDs) {
        List<V2TIMMessage> found = new ArrayList<>();
        for (String id : msgIDs) {
            V2TIMMessage msg = messages.get(id);
            if (msg != null) found.add(msg);
        }
        return found;
    }

    void clear(String peer, String groupID) {
        V2TIMConversation conversation = me().conversations.get(V2TIMConversation.idOf(s(peer), s(groupID)));
        if (conversation == null) return;
        conversation.messages.clear();
        conversation.unreadCount = 0;
    }

    V2TIMConversation myConversation(String conversationID) {
        V2TIMConversation conversation = me().conversations.get(s(conversationID));
        if (conversation == null) throw new Failure(ERR_NOT_FOUND, "conversation not found: " + conversationID);
        return conversation;
    }

    /** Pinned first, then the most recent activity first; nextSeq is the offset of the next page. */
    V2TIMConversationResult conversationPage(long nextSeq, int count) {
        if (count <= 0) throw new Failure(ERR_INVALID_PARAMETER, "count must be positive");
        List<V2TIMConversation> all = new ArrayList<>(me().conversations.values());
        all.sort((a, b) -> a.pinned != b.pinned ? (a.pinned ? -1 : 1) : Long.compare(b.activity, a.activity));
        int from = (int) Math.min(Math.max(nextSeq, 0), all.size());
        int to = Math.min(from + count, all.size());
        return new V2TIMConversationResult(new ArrayList<>(all.subList(from, to)), to, to >= all.size());
    }

    /** nextSeq is the offset of the next page, 0 once the last page is given. */
    V2TIMGroupMemberInfoResult memberPage(String groupID, long nextSeq) {
        List<String> members = new ArrayList<>(group(groupID).members);
        int from = (int) Math.min(Math.max(nextSeq, 0), members.size());
        int to = Math.min(from + MEMBER_PAGE_SIZE, members.size());
        List<V2TIMGroupMemberFullInfo> page = new ArrayList<>();
        for (String member : members.subList(from, to)) page.add(new V2TIMGroupMemberFullInfo(member));
        return new V2TIMGroupMemberInfoResult(to < members.size() ? to : 0, page);
    }

    String createGroup(String groupID, String groupName) {
        if (blank(groupID)) throw new Failure(ERR_INVALID_PARAMETER, "blank group id");
        String id = groupID;
        if (groups.containsKey(id)) throw new Failure(ERR_ALREADY_EXISTS, "group id in use: " + id);
        User owner = me();
        V2TIMGroupInfo group = new V2TIMGroupInfo();
        group.groupID = id;
        group.groupName = s(groupName);
        group.owner = owner.id;
        group.members.add(owner.id);
        groups.put(id, group);
        conversation(owner, "", id);
        return id;
    }

    void joinGroup(String groupID) {
        String me = meId();
        V2TIMGroupInfo group = group(groupID);
        if (!group.members.add(me)) throw new Failure(ERR_ALREADY_EXISTS, "already a member of group " + groupID);
        post("", tips(V2TIMGroupTipsElem.V2TIM_GROUP_TIPS_TYPE_JOIN, me), "", group.groupID, false);
    }

    void quitGroup(String groupID) {
        V2TIMGroupInfo group = myGroup(groupID);
        String me = meId();
        group.members.remove(me);
        post("", tips(V2TIMGroupTipsElem.V2TIM_GROUP_TIPS_TYPE_QUIT, me), "", group.groupID, false);
    }

    private static V2TIMMessage tips(int type, String userID) {
        V2TIMGroupMemberInfo member = new V2TIMGroupMemberInfo(userID);
        return new V2TIMMessage(V2TIMMessage.V2TIM_ELEM_TYPE_GROUP_TIPS,
            new V2TIMGroupTipsElem(type, member, Collections.singletonList(member)));
    }

    static String s(String value) {
        return value == null ? "" : value;
    }

    private static boolean blank(String value) {
        return value == null || value.trim().isEmpty();
    }

    /** Files stay where they are in this process: a plain path is served as a file:// URL. */
    static String urlOf(String path) {
        String p = s(path).trim();
        return p.isEmpty() || p.contains("://") ? p : "file://" + p;
    }

    static File fileOf(String path) {
        String p = s(path).trim();
        return new File(p.startsWith("file://") ? p.substring("file://".length()) : p);
    }

    static int sizeOf(String path) {
        return (int) Math.min(fileOf(path).length(), Integer.MAX_VALUE);
    }

    /** Width and height of an image file, 0 when it cannot be read. */
    static int[] imageBounds(String path) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(fileOf(path).getPath(), options);
        return new int[] {Math.max(options.outWidth, 0), Math.max(options.outHeight, 0)};
    }
}
