/*
 * Callback that routes to the login page each time it is invoked.
 */
package com.peldavo.claw.pages.friendphone.view

import com.peldavo.claw.common.router.RouterManager

private val NavigateToLogin = { RouterManager.navigate("pages/login") }
