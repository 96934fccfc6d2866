/*
 * Title, description and URL of a shared web page link.
 */
package com.peldavo.claw.common.share

data class UniClawSharePayload(
    val title: String,
    val description: String,
    val webpageUrl: String,
)
