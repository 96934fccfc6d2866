/*
 * Body for the knowledge tree call, which selects a group that is "default" unless given.
 */
package com.peldavo.claw.pages.teamartifacts.api

import com.google.gson.annotations.SerializedName

internal data class KnowledgeTreeRequest(
    @SerializedName("group_id")
    val groupId: String = "default",
)
