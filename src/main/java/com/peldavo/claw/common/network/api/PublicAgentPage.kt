/*
 * One page of templates, with total, page number and page size.
 */
package com.peldavo.claw.common.network.api

data class PublicAgentPage(
    val items: List<PublicAgentTemplate>,
    val total: Int,
    val page: Int,
    val pageSize: Int
)
