/*
 * One debug route: its route string, display label and category.
 */
package com.peldavo.claw.pages.debug.view

internal data class DebugRouteOption(
    val route: String,
    val label: String,
    val category: String
)
