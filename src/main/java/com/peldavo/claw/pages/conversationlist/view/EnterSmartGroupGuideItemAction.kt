/*
 * Receives the chosen PublicGroupTemplate and hands it unchanged to the view model's
 * enterSmartGroupGuideItem, holding no state beyond the view model reference.
 */
package com.peldavo.claw.pages.conversationlist.view

import com.peldavo.claw.common.network.api.PublicGroupTemplate
import com.peldavo.claw.pages.conversationlist.viewmodel.ConversationListViewModel

internal class EnterSmartGroupGuideItemAction(private val viewModel: ConversationListViewModel) : (PublicGroupTemplate) -> Unit {
    override fun invoke(template: PublicGroupTemplate) {
        viewModel.enterSmartGroupGuideItem(template)
    }
}
