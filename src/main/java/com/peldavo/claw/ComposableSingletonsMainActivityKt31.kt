/*
 * Supplies the composable body for the edit user ID route, which shows EditUserIdScreen and reads
 * no navigation arguments.
 */
package com.peldavo.claw

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import com.peldavo.claw.pages.profilesettings.view.EditUserIdScreen

val editUserIdDestination: @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit = {
    EditUserIdScreen()
}
