/*
 * Holds the decoded text of a work-progress marker and whether it carries an artifact.
 */
package com.peldavo.claw.pages.chat.model

data class WorkProgressMarkerPayload(
    val content: String,
    val hasArtifact: Boolean
)
