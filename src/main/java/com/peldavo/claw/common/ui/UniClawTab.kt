/*
 * Binds each main tab to a label string and two drawables, one for the unselected state and one
 * for the selected state, so a tab bar can read all three from one constant.
 */
package com.peldavo.claw.common.ui

import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import com.peldavo.claw.R

/**
 * 统一声明主 Tab 文案与图标。
 *
 * @property labelRes Tab 文案资源。
 * @property iconRes Tab 未选中图标资源。
 * @property selectedIconRes Tab 选中图标资源。
 */
enum class UniClawTab(
    @StringRes val labelRes: Int,
    @DrawableRes val iconRes: Int,
    @DrawableRes val selectedIconRes: Int
) {
    /**
     * Declaration order fixes each constant's ordinal and its place in entries, so reordering
     * these constants changes both.
     */
    CHAT(
        labelRes = R.string.pages_home_tab_chat,
        iconRes = R.drawable.uniclaw_tab_chat_vector,
        selectedIconRes = R.drawable.uniclaw_tab_chat_selected_vector
    ),
    CONTACTS(
        labelRes = R.string.pages_home_tab_contacts,
        iconRes = R.drawable.uniclaw_tab_contacts_vector,
        selectedIconRes = R.drawable.uniclaw_tab_contacts_selected_vector
    ),
    DISCOVER(
        labelRes = R.string.pages_home_tab_discover,
        iconRes = R.drawable.uniclaw_tab_discover_vector,
        selectedIconRes = R.drawable.uniclaw_tab_discover_selected_vector
    ),
    PROFILE(
        labelRes = R.string.pages_home_tab_me,
        iconRes = R.drawable.uniclaw_tab_me_vector,
        selectedIconRes = R.drawable.uniclaw_tab_me_selected_vector
    )
}
