package com.peldavo.claw.pages.discover.view

import androidx.compose.runtime.MutableState
import com.peldavo.claw.pages.discover.viewmodel.DiscoverViewModel

// 当前不执行任何操作。
internal suspend fun syncSmartPartyHint(
    viewModel: DiscoverViewModel,
    smartPartyHint: MutableState<String?>
) {
}
