/*
 * Holds a lobster's status as Gson decodes it, mapping snake_case JSON keys onto Kotlin
 * properties.
 */
package com.peldavo.claw.common.network.api.real

import com.google.gson.annotations.SerializedName

/**
 * Every parameter has a default, so Kotlin emits a no-arg constructor, and keys missing from the
 * JSON keep these defaults.
 */
data class LobsterClawStatusData(
    @SerializedName("lobster_id") val lobsterId: String = "",
    @SerializedName("bot_id") val botId: String = "",
    @SerializedName("lobster_type") val lobsterType: String = "",
    @SerializedName("server_status") val serverStatus: String = "",
    @SerializedName("is_claw") val isClaw: Boolean = false,
    @SerializedName("release_name") val releaseName: String = ""
)
