/*
 * Holds the header content of the team detail list as a composable lambda that draws the directory
 * title string resource through TeamSectionTitle inside a LazyItemScope.
 */
package com.peldavo.claw.pages.teamdetail.view

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.peldavo.claw.R

internal object `ComposableSingletons$TeamDetailScreenKt` {
  // Header item of the team directory list
  @Suppress("UNCHECKED_CAST")
  internal var lambda_1 : @Composable
  (LazyItemScope.() -> Unit) = @Composable fun LazyItemScope.() {
      TeamSectionTitle(stringResource(R.string.pages_team_detail_directory_title))
    }
}
