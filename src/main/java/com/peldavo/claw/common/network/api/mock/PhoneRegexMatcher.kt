/*
 * Tests the whole string against MockApiService.phoneRegex as a full match.
 */
package com.peldavo.claw.common.network.api.mock

/** 校验手机号格式 */
internal object PhoneRegexMatcher : (String) -> Boolean {
    override fun invoke(p: String): Boolean = MockApiService.phoneRegex.matches(p)
}
