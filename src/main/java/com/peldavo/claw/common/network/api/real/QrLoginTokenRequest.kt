/*
 * Request body carrying a QR login token under the JSON key qr_token.
 */
package com.peldavo.claw.common.network.api.real

import com.google.gson.annotations.SerializedName

internal data class QrLoginTokenRequest(
    @SerializedName("qr_token") val qrToken: String,
)
