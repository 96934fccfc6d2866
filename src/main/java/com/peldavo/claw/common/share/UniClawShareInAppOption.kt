/*
 * One in-app share entry: icon resource, label text and tap callback.
 */
package com.peldavo.claw.common.share

import androidx.annotation.DrawableRes

data class UniClawShareInAppOption(
    @DrawableRes val iconRes: Int,
    val label: String,
    val onClick: () -> Unit,
)
