/*
 * Describes one smart-group agent by numeric ID. Gson maps avatarUrl to the JSON key avatar_url,
 * and every other field uses its own name.
 */
package com.peldavo.claw.common.network.api

import com.google.gson.annotations.SerializedName

data class SmartGroupAgent(
    val id: Int,
    val name: String,
    val description: String = "",
    @SerializedName("avatar_url")
    val avatarUrl: String = "",
    val role: String = "",
    val tag: String = "",
    val removable: Boolean = false
)
