/*
 * Predicate that matches a ClawProfile whose id equals the given lobsterId exactly, with case
 * counting.
 */
package com.peldavo.claw.common.network.api.mock

import com.peldavo.claw.pages.adoptclaw.model.ClawProfile

/** Id 精确匹配 */
internal class ClawProfileIdMatcher(private val lobsterId: String) : (ClawProfile) -> Boolean {
    override fun invoke(it: ClawProfile): Boolean = it.id == lobsterId
}
