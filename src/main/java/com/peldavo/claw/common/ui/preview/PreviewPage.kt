/*
 * Lists each screen setup that RenderPreviewPage can render; SELECTED_PAGE picks one of these.
 */
package com.peldavo.claw.common.ui.preview

enum class PreviewPage {
    SPLASH,
    LOGIN,
    VERIFY_CODE,
    PROFILE_SETUP,
    ADOPT_CLAW,
    CONVERSATION_LIST,
    CONVERSATION_LIST_GUIDE_EXPANDED,
    CONVERSATION_LIST_GUIDE_COLLAPSED,
    CHAT,
    GUIDE_SCENE,
    FRIENDS,
    CONTACTS_NEW_FRIENDS,
    PROFILE,
    DEBUG
}
