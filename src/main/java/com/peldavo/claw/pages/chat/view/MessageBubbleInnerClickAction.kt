/*
 * Empty click lambda, private to this file; calling it does nothing.
 */
package com.peldavo.claw.pages.chat.view

private val onClick = {}
