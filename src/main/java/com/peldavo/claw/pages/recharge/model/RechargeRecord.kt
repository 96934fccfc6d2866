/*
 * Immutable value for one recharge entry; its status and timestamp stay plain strings.
 */
package com.peldavo.claw.pages.recharge.model

data class RechargeRecord(
    val id: String,
    val amount: Double,
    val channel: String,
    val status: String,
    val createdAt: String
)
