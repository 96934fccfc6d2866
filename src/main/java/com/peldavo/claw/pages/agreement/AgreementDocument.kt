/*
 * Maps each agreement to a route value, a title resource and an HTML file name, and derives from
 * these a remote URL via AppUpdateService and a bundled copy's URL; fromRouteValue turns a route
 * string back into an entry.
 */
package com.peldavo.claw.pages.agreement

import com.peldavo.claw.R
import com.peldavo.claw.common.update.AppUpdateService

internal enum class AgreementDocument(
    val routeValue: String,
    val titleResId: Int,
    private val htmlFileName: String,
) {
    Service(
        routeValue = "service",
        titleResId = R.string.pages_agreement_service_title,
        htmlFileName = "uniclaw-user-agreement.html",
    ),
    Privacy(
        routeValue = "privacy",
        titleResId = R.string.pages_agreement_privacy_title,
        htmlFileName = "uniclaw-privacy-policy.html",
    ),
    ;

    /**
     * Resolved again on every read rather than stored.
     */
    val url: String
        get() = AppUpdateService.resolveUpdateDirectoryFileUrl(htmlFileName)

    /**
     * The copy shipped in the app (res/raw/agreement_service.html, agreement_privacy.html), shown
     * when the remote page cannot be loaded.
     */
    val localUrl: String
        get() = "file:///android_res/raw/agreement_$routeValue.html"

    companion object {
        /**
         * 未知入口时回退服务协议。
         */
        fun fromRouteValue(value: String?): AgreementDocument {
            // A null or unknown value, such as "terms", gets Service.
            return entries.firstOrNull { it.routeValue == value } ?: Service
        }
    }
}
