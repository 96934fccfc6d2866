/*
 * Declares Retrofit suspend endpoints that POST a JSON body and return a raw Gson JsonElement, so
 * each caller parses the response shape itself.
 */
package com.peldavo.claw.pages.teamartifacts.api

import com.google.gson.JsonElement
import retrofit2.http.Body
import retrofit2.http.POST

internal interface DeliverablesBackendApi {
    @POST("api/v1/deliverables/list")
    suspend fun listDeliverables(@Body request: DeliverablesListRequest): JsonElement

    /**
     * The tree and list calls both use the knowledge documents path, and only the list call
     * narrows by parent.
     */
    @POST("api/v1/knowledge/documents/tree")
    suspend fun getKnowledgeTree(@Body request: KnowledgeTreeRequest): JsonElement

    @POST("api/v1/knowledge/documents/list")
    suspend fun listKnowledgeDocuments(@Body request: KnowledgeListRequest): JsonElement
}
