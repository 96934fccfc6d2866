/*
 * Holds a single query string for the network API.
 */
package com.peldavo.claw.common.network.api

data class SmartGroupQuery(
    val query: String
)
