/*
 * Chat screen back handler: a lambda that calls the router's back.
 */
package com.peldavo.claw.pages.chat.view

import com.peldavo.claw.common.router.RouterManager

internal val ChatScreenBackAction: () -> Unit = { RouterManager.back() }
