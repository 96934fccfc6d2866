/*
 * An immutable display row for one room member, flagging the current user.
 */
package com.peldavo.claw.pages.facetofacegroup.viewmodel

data class FaceToFaceParticipant(
    val userId: String,
    val displayName: String,
    val avatar: String,
    val isSelf: Boolean
)
