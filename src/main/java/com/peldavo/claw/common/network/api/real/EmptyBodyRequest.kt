/*
 * Singleton body with no properties, so it carries no request parameters.
 */
package com.peldavo.claw.common.network.api.real

data object EmptyBodyRequest
