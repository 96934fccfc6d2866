/*
 * Pairs a title with its list of debug route options.
 */
package com.peldavo.claw.pages.debug.view

internal data class DebugRouteGroup(
    val title: String,
    val options: List<DebugRouteOption>
)
