/*
 * Holds two reusable Compose row prefixes as object fields, so each lambda is created once when
 * the object initializes rather than on every recomposition. One draws an "@" followed by a thin
 * vertical divider, the other draws a localized invite label followed by a divider and gap. Both
 * use RowScope receivers, so they only run inside a row scope, and both take colors and text style
 * from UniClawDesignSpec.
 */
package com.peldavo.claw.pages.login.view

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.peldavo.claw.R
import com.peldavo.claw.common.ui.theme.UniClawDesignSpec

internal object ComposableSingletons {
    object LoginScreenKt {
        /**
         * Padding is applied before width, so the divider box spans 10 + 0.5 + 12 = 22.5 dp, with
         * the line drawn 10 dp after the "@".
         */
        internal val atSignLambda: @Composable RowScope.() -> Unit =
            {
                Text(
                    "@",
                    color = UniClawDesignSpec.Colors.textPrimary,
                    style = UniClawDesignSpec.Type.input
                )
                Box(
                    modifier =
                        Modifier
                            .padding(start = 10.dp, end = 12.dp)
                            .width(0.5.dp)
                            .height(16.dp)
                            .background(UniClawDesignSpec.Colors.borderStrong)
                )
            }

        /**
         * The label box is fixed at 58 dp with start alignment, so the divider lands at the same
         * position for any label shorter than that; the layout totals 58 + 0.5 + 12 = 70.5 dp.
         */
        internal val inviteLabelLambda: @Composable RowScope.() -> Unit =
            {
                Box(
                    modifier = Modifier.width(58.dp),
                    contentAlignment = Alignment.CenterStart
                ) {
                    Text(
                        stringResource(R.string.pages_login_invite),
                        color = UniClawDesignSpec.Colors.textPrimary,
                        style = UniClawDesignSpec.Type.input
                    )
                }
                Box(
                    modifier =
                        Modifier
                            .width(0.5.dp)
                            .height(16.dp)
                            .background(UniClawDesignSpec.Colors.borderStrong)
                )
                Spacer(modifier = Modifier.width(12.dp))
            }
    }
}
