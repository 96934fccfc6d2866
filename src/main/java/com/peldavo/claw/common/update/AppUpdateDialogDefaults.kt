/*
 * Fixed colors, shape and sizes for the update dialog. The surface, fill and button-height values
 * come from UniClawDesignSpec, so they follow the shared theme.
 */
package com.peldavo.claw.common.update

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.peldavo.claw.common.ui.theme.UniClawDesignSpec

internal object AppUpdateDialogDefaults {
    val surfaceColor = UniClawDesignSpec.Colors.bgSurface
    /**
     * Black with alpha 0x99 (153 of 255), about 60% opacity.
     */
    val scrimColor = Color(0x99000000)
    val progressTrackColor = Color(0xFFE8E8E8)
    val progressFillColor = UniClawDesignSpec.Colors.brandGreen

    val cardShape = RoundedCornerShape(24.dp)

    val modalWidth = 280.dp
    /**
     * Text (260dp) and the button row (248dp) sit inside modalWidth (280dp), leaving 20dp and 32dp
     * of horizontal room.
     */
    val modalTextWidth = 260.dp
    val modalButtonRowWidth = 248.dp
    val iconSize = 56.dp
    val buttonHeight = UniClawDesignSpec.Size.actionButtonHeight
    val progressWidth = 154.dp
    val progressHeight = 4.dp
}
