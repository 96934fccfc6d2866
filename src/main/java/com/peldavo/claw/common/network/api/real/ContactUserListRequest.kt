/*
 * Request body listing phone numbers, serialized under the phone_list key.
 */
package com.peldavo.claw.common.network.api.real

import com.google.gson.annotations.SerializedName

internal data class ContactUserListRequest(
    @SerializedName("phone_list")
    val phoneList: List<String>,
)
