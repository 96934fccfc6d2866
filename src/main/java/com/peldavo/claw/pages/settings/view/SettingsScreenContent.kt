/*
 * Lays out the settings page inside a Box as a full-size column. The column holds a settings card,
 * a logout button and a weighted blank area at the bottom that detects debug taps. The caller owns
 * every MutableState passed in, and this function only forwards them to child composables or
 * callables.
 */
package com.peldavo.claw.pages.settings.view

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.unit.dp
import com.peldavo.claw.common.ui.theme.pageHorizontalPadding
import com.peldavo.claw.common.update.AppUpdateViewModel

@Composable
fun BoxScope.SettingsScreenContent(
    displayedCurrentVersion: String,
    updateViewModel: AppUpdateViewModel,
    context: Context,
    showLogoutDialog: MutableState<Boolean>,
    showClearRecordsDialog: MutableState<Boolean>,
    lastDebugTapAt: MutableState<Long>,
    debugTapCount: MutableState<Int>,
    showDebugPasswordDialog: MutableState<Boolean>
) {
    // Items sit 8 dp apart and are start-aligned, inside 16 dp vertical padding and the shared
    // page horizontal padding.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(horizontal = pageHorizontalPadding, vertical = 16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.Start
    ) {
        SettingsCard {
            SettingsCardContent(
                displayedCurrentVersion = displayedCurrentVersion,
                updateViewModel = updateViewModel,
                context = context,
                showClearRecordsDialog = showClearRecordsDialog
            )
        }

        SettingsLogoutButton(
            onClick = ShowLogoutDialogAction(showLogoutDialog)
        )

        // weight(1f) gives the spacer all the height left below the card and button, so the debug
        // tap area fills the bottom of the page.
        Spacer(
            modifier = Modifier
                .fillMaxWidth()
                .weight(1f)
                .pointerInput(Unit) {
                    // With Unit as the key, the pointer block is not restarted when arguments
                    // change, so it keeps the MutableState objects captured at first composition.
                    detectDebugTaps(
                        lastDebugTapAt = lastDebugTapAt,
                        debugTapCount = debugTapCount,
                        showDebugPasswordDialog = showDebugPasswordDialog
                    )
                }
        )
    }
}
