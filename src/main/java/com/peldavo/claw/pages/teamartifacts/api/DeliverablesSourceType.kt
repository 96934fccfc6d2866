/*
 * Source kinds for deliverables, each carrying a lowercase wire string in value.
 */
package com.peldavo.claw.pages.teamartifacts.api

internal enum class DeliverablesSourceType(val value: String) {
    C2C("c2c"),
    GROUP("group"),
}
