/*
 * Declares an empty singleton object with no members or behaviour.
 */
package com.peldavo.claw.common.network.api.interceptors

object LogInterceptor
