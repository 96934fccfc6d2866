/*
 * Carries one device_info string for a QR login scan, defaulting to empty.
 */
package com.peldavo.claw.common.network.api.real

import com.google.gson.annotations.SerializedName

internal data class QrLoginScanData(
    @SerializedName("device_info") val deviceInfo: String = "",
)
