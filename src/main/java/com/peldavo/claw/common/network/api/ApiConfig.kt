/*
 * Exposes the API base URL, copied from AppConfig when first accessed.
 */
package com.peldavo.claw.common.network.api

import com.peldavo.claw.common.app.AppConfig

object ApiConfig {

    val baseUrl: String = AppConfig.apiBaseUrl
}
