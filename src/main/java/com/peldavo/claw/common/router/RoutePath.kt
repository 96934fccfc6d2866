/*
 * Holds the route strings that screens are addressed by, each a slash-separated path under
 * "pages/". Sub-pages reuse their parent's path plus one or more extra segments, so related
 * screens stay grouped by prefix. The object only stores constants and has no lookup or validation
 * logic of its own.
 */
package com.peldavo.claw.common.router

/**
 * Every entry is a const val, so its string is inlined into calling code at compile time, and
 * changing a value needs every caller to be recompiled.
 */
object RoutePath {
    const val SPLASH = "pages/splash"

    /**
     * The verify step nests under the login path, so it shares the "pages/login" prefix.
     */
    const val LOGIN = "pages/login"
    const val LOGIN_VERIFY = "pages/login/verify"
    const val AGREEMENT = "pages/agreement"
    const val SCAN_LOGIN = "pages/scan-login"

    const val PROFILE_SETUP = "pages/profile/setup"

    const val CONVERSATION_LIST = "pages/conversationlist"

    const val SYSTEM_NOTIFICATIONS = "pages/system/notifications"
    const val REPORT_RESULT_DETAIL = "pages/system/report-result"

    /**
     * Chat sub-pages all extend "pages/chat", and TEAM_ARTIFACT_SHARE goes one level deeper under
     * TEAM_ARTIFACTS.
     */
    const val CHAT = "pages/chat"
    const val CHAT_SETTINGS = "pages/chat/settings"
    const val CHAT_SEARCH = "pages/chat/search"
    const val CHAT_FORWARD_RECORD = "pages/chat/forward-record"
    const val FILE_PREVIEW = "pages/chat/file-preview"
    const val MEDIA_PREVIEW = "pages/chat/media-preview"
    const val REPORT_REASON = "pages/chat/report/reason"
    const val REPORT_EVIDENCE = "pages/chat/report/evidence"
    const val TEAM_ARTIFACTS = "pages/chat/team-artifacts"
    const val TEAM_ARTIFACT_SHARE = "pages/chat/team-artifacts/share"
    const val TEAM_DETAIL = "pages/team/detail"

    const val CONTACTS = "pages/contacts"
    const val CONTACTS_NEW_FRIENDS = "pages/contacts/new-friends"
    const val CONTACTS_GROUP_CHATS = "pages/contacts/group-chats"
    /**
     * FRIENDS uses the plural stem "pages/friends", while the FRIEND_* routes below use
     * "pages/friend/", so they are separate trees.
     */
    const val FRIENDS = "pages/friends"
    const val FRIEND_DETAIL = "pages/friend/detail"
    const val FRIEND_PHONE = "pages/friend/phone"
    const val FRIEND_PHONE_CONTACTS = "pages/friend/phone/contacts"
    const val FRIEND_REMARK = "pages/friend/remark"
    const val CREATE_GROUP = "pages/group/create"
    const val ADD_FRIEND = "pages/friend/add"
    const val FRIEND_SCAN = "pages/friend/scan"
    /**
     * This sits under "pages/conversation/", which is not the same stem as the list route
     * "pages/conversationlist".
     */
    const val CONVERSATION_SEARCH = "pages/conversation/search"
    const val FACE_TO_FACE_GROUP = "pages/group/face-to-face"
    const val GROUP_INVITE = "pages/group/invite"
    const val GROUP_RENAME = "pages/group/rename"
    const val GROUP_ADMINS = "pages/group/admins"
    const val GROUP_ANNOUNCEMENT_DETAIL = "pages/group/announcement/detail"
    const val GROUP_ANNOUNCEMENT_EDIT = "pages/group/announcement/edit"
    const val GROUP_MEMBER_PROFILE = "pages/group/member-profile"

    const val TEAMS = "pages/teams"
    const val TASKS = "pages/tasks"
    const val MEMORY = "pages/memory"

    const val DISCOVER = "pages/discover"
    /**
     * The detail page extends the share-agent path, which in turn extends DISCOVER.
     */
    const val DISCOVER_SHARE_AGENT = "pages/discover/share-agent"
    const val DISCOVER_SHARE_AGENT_DETAIL = "pages/discover/share-agent/detail"
    const val DISCOVER_TEAM_DETAIL = "pages/discover/team-detail"
    const val GUIDE_SCENE = "pages/guide/scene"
    const val GUIDE_INTRO = "pages/guide/intro"
    const val ADOPT_CLAW = "pages/adoptclaw"
    const val RECHARGE = "pages/recharge"
    const val TASK_DETAIL = "pages/task/detail"
    const val TODO_DETAIL = "pages/todo/detail"
    const val PROFILE = "pages/profile"
    const val PROFILE_QR = "pages/profile/qr"
    /**
     * PROFILE_SETTINGS and SETTINGS are distinct strings, so they address two separate screens.
     */
    const val PROFILE_SETTINGS = "pages/profile/settings"
    const val BIND_PHONE = "pages/profile/bind-phone"
    const val BIND_EMAIL = "pages/profile/bind-email"
    const val EDIT_NICKNAME = "pages/profile/edit-nickname"
    const val EDIT_USER_ID = "pages/profile/edit-user-id"
    const val SETTINGS = "pages/settings"
    const val SETTINGS_INVITE = "pages/settings/invite"
    const val USER_FEEDBACK = "pages/settings/user-feedback"
    const val DEBUG = "pages/debug"
    const val DEBUG_ROUTE_PREVIEW = "pages/debug/route-preview"

    // Account Cancellation
    const val ACCOUNT_CANCEL_INTRO = "pages/account/cancel/intro"
    /**
     * All three cancellation pages share the "pages/account/cancel/" prefix.
     */
    const val ACCOUNT_CANCEL_VERIFY = "pages/account/cancel/verify"
    const val ACCOUNT_CANCEL_CONFIRM = "pages/account/cancel/confirm"
}
