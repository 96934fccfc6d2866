/*
 * Edit body keyed by id; avatar and nickname are optional and default to null.
 */
package com.peldavo.claw.common.network.api.real

data class UpdateLobsterRequest(
    val id: String,
    val avatar: String? = null,
    val nickname: String? = null,
)
