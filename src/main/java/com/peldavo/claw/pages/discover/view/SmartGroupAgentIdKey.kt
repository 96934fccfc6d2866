package com.peldavo.claw.pages.discover.view

import com.peldavo.claw.common.network.api.SmartGroupAgent

/**
 * 以 Agent id 作为列表项 key。
 */
internal object SmartGroupAgentIdKey : (SmartGroupAgent) -> Any {
    /**
     * Ids must be unique within the list; lazy layouts reject duplicate keys.
     */
    override fun invoke(it: SmartGroupAgent): Any = it.id
}
