/*
 * Body for listing knowledge documents, where group defaults to "default" and Gson omits a null
 * parent_id.
 */
package com.peldavo.claw.pages.teamartifacts.api

import com.google.gson.annotations.SerializedName

internal data class KnowledgeListRequest(
    @SerializedName("group_id")
    val groupId: String = "default",
    @SerializedName("parent_id")
    val parentId: Long? = null,
)
