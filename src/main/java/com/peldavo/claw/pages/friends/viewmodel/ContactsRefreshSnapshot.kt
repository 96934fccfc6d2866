package com.peldavo.claw.pages.friends.viewmodel

import com.peldavo.claw.pages.adoptclaw.model.ClawProfile
import com.peldavo.claw.pages.conversationlist.model.GroupInfo
import com.peldavo.claw.pages.friends.model.Friend
import com.peldavo.claw.pages.tasks.model.TodoItem
import com.peldavo.claw.pages.teams.model.Team

/** 通讯录刷新数据快照 */
internal data class ContactsRefreshSnapshot(
    val friends: List<Friend>,
    val groups: List<GroupInfo>,
    val visibleTeams: List<Team>,
    val teamVisibilitySource: List<Team>,
    val lobsterProfiles: List<ClawProfile>,
    val pendingFriendRequests: List<TodoItem>
)
