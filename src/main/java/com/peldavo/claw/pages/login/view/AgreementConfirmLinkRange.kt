/*
 * Pairs a start and end character offset with one LinkAnnotation.
 */
package com.peldavo.claw.pages.login.view

import androidx.compose.ui.text.LinkAnnotation

internal data class AgreementConfirmLinkRange(
    val start: Int,
    val end: Int,
    val link: LinkAnnotation
)
