package com.peldavo.claw

import android.net.Uri
import com.peldavo.claw.common.router.RoutePath

/** Routes the graph in MainActivity builds by name. */
object AppRoute {
    const val ContactsGroupChat = RoutePath.CONTACTS_GROUP_CHATS

    fun shareAgentDetail(agentId: String): String = "${RoutePath.DISCOVER_SHARE_AGENT_DETAIL}/${Uri.encode(agentId)}"
}
