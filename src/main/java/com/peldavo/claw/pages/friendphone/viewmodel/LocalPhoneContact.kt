/*
 * Immutable name and phone pair; equality and copy cover both fields.
 */
package com.peldavo.claw.pages.friendphone.viewmodel

data class LocalPhoneContact(
    val name: String,
    val phone: String
)
