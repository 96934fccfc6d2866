/*
 * Pairs a created group's id and name with its prompt text.
 */
package com.peldavo.claw.pages.discover.api

data class SmartGroupCreateLaunchResult(
    val groupId: String,
    val groupName: String,
    val prompt: String,
)
