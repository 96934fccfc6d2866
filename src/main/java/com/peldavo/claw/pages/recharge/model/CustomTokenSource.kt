/*
 * Immutable value holding a token source's URL, API key and enabled flag.
 */
package com.peldavo.claw.pages.recharge.model

data class CustomTokenSource(
    val id: String,
    val name: String,
    val url: String,
    val apiKey: String,
    val enabled: Boolean,
    val createdAt: String
)
