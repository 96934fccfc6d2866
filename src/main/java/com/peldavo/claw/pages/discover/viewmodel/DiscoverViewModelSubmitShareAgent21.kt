package com.peldavo.claw.pages.discover.viewmodel

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay

// Refreshes the discover data shortly after a share submission.
internal class RefreshAfterShareAction(
    private val viewModel: DiscoverViewModel
) : suspend (CoroutineScope) -> Unit {
  public override suspend fun invoke(scope: CoroutineScope) {
    // A fixed 1500 ms pause comes before the refresh; it suspends the coroutine rather than
    // blocking a thread.
    delay(1500)
    viewModel.refresh()
  }
}
