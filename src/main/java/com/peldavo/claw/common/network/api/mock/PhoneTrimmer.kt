/*
 * Removes leading and trailing whitespace from a phone string, keeping inner spaces.
 */
package com.peldavo.claw.common.network.api.mock

/** 去除手机号前后空格 */
internal object PhoneTrimmer : (String) -> String {
    override fun invoke(p: String): String = p.trim()
}
