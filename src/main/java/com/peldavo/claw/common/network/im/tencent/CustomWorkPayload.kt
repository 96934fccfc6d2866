/*
 * Immutable pair of content text and a flag recording whether an artifact is present.
 */
package com.peldavo.claw.common.network.im.tencent

internal data class CustomWorkPayload(
    val content: String,
    val hasArtifact: Boolean
)
