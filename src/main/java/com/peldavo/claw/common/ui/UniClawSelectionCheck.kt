/*
 * Shows one of two drawables depending on selected, at a default size taken from the design spec.
 * The check gets a circular click area only when onClick is non-null. Otherwise the Image has no
 * click handling of its own.
 */
package com.peldavo.claw.common.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.Dp
import com.peldavo.claw.R
import com.peldavo.claw.common.ui.theme.UniClawDesignSpec
import com.peldavo.claw.common.ui.theme.uniclawClickable

/** Round check mark of list selection; it toggles only when onClick is given. */
@Composable
fun UniClawSelectionCheck(
    selected: Boolean,
    modifier: Modifier = Modifier,
    size: Dp = UniClawDesignSpec.Size.selectionCheck,
    onClick: (() -> Unit)? = null,
) {
    // contentDescription is null, so accessibility services get no label from this image.
    Image(
        painter = painterResource(
            if (selected) R.drawable.uniclaw_selection_check_selected else R.drawable.uniclaw_selection_check_unselected,
        ),
        contentDescription = null,
        modifier = modifier
            .size(size)
            .then(if (onClick == null) Modifier else Modifier.uniclawClickable(shape = CircleShape, onClick = onClick)),
    )
}
