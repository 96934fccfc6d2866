/*
 * Holds an action string together with its label and style strings.
 */
package com.peldavo.claw.pages.tasks.model

data class TodoAction(
    val action: String,
    val label: String,
    val style: String,
)
