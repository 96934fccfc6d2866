/*
 * Holds one page of public group templates, with total count and paging numbers.
 */
package com.peldavo.claw.common.network.api

data class PublicGroupPage(
    val items: List<PublicGroupTemplate>,
    val total: Int,
    val page: Int,
    val pageSize: Int,
)
