/*
 * Lays out the debug screen as a full-size column, padded 16dp at the sides and 12dp top and
 * bottom, holding four full-width cards, each after the first pushed down 12dp. The first two
 * cards are filled by DebugCardContent1 and DebugCardContent2, built from the same state and view
 * model. The third card uses a fixed shared lambda. The last card gets the delete-all confirm
 * flag, which the caller owns and which is only passed through here.
 */
package com.peldavo.claw.pages.debug.view

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Card
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.peldavo.claw.pages.debug.model.DebugState
import com.peldavo.claw.pages.debug.viewmodel.DebugViewModel

class DebugScreenContent(
    private val state: DebugState,
    private val model: DebugViewModel,
    private val showDeleteAllConfirm: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke(
        boxScope: BoxScope,
    ) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(horizontal = 16.dp, vertical = 12.dp),
        ) {
            Card(
                modifier = Modifier.fillMaxWidth(),
                content = { DebugCardContent1(state, model)(this) },
            )

            Card(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = 12.dp),
                content = { DebugCardContent2(state, model)(this) },
            )

            Card(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = 12.dp),
                content = ComposableSingletonsDebugScreenKt.lambda2,
            )

            Card(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = 12.dp),
                content = { DeleteAllLobstersCardContent(state, showDeleteAllConfirm)(this) },
            )
        }
    }
}
