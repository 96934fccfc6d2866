/*
 * File-private back lambda for the chat screen, delegating to the router.
 */
package com.peldavo.claw.pages.chat.view

import com.peldavo.claw.common.router.RouterManager

private val ChatScreenBackAction: () -> Unit = { RouterManager.back() }
