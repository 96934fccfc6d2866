package com.peldavo.claw.pages.friendadd

import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.peldavo.claw.MainActivityTest
import com.peldavo.claw.common.router.RouterManager
import com.peldavo.claw.features.auth.AuthState
import com.peldavo.claw.pages.MockBackend
import com.peldavo.claw.windowTexts
import org.junit.Test

/** Through MainActivity: home's "+" > 添加好友 opens the add-friend entry page (scan, phone contacts, face-to-face group, my QR code). */
class AddFriendEntryTest : MainActivityTest() {
    @Test
    fun homesAddFriendOpensTheEntryPage() {
        MockBackend.signIn("13800002100")
        AuthState.saveGuideCompleted(true) // home opens no new-user guide over the menu
        start()
        await { RouterManager.currentRoute() == "pages/conversationlist" }
        compose.onNodeWithContentDescription("添加").performClick()
        compose.onNodeWithText("添加好友").performClick()
        await {
            RouterManager.currentRoute().orEmpty().startsWith("pages/friend/add") &&
                windowTexts().containsAll(listOf("扫一扫", "通讯录好友", "面对面建群"))
        }
    }
}
