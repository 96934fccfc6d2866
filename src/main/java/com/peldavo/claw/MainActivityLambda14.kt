/*
 * Supplies a navigation destination lambda that shows FaceToFaceGroupScreen without reading any
 * route arguments from the back stack entry.
 */
package com.peldavo.claw

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import com.peldavo.claw.pages.facetofacegroup.view.FaceToFaceGroupScreen

internal object MainActivityLambda14 {
    val lambda_14: @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit = {
        FaceToFaceGroupScreen()
    }
}
