/*
 * Passes the view model's updateKeyword through as a plain String callback.
 */
package com.peldavo.claw.pages.friendphone.view

import com.peldavo.claw.pages.friendphone.viewmodel.FriendPhoneContactsViewModel

private fun KeywordUpdater(viewModel: FriendPhoneContactsViewModel): (String) -> Unit = viewModel::updateKeyword
