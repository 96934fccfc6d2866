/*
 * Sorts profiles by name, or by id when the name is blank, using case-sensitive String ordering.
 */
package com.peldavo.claw.common.network.api.real

import com.peldavo.claw.pages.adoptclaw.model.ClawProfile

/**
 * 按展示名排序，空名用 id。
 */
private val CLAW_PROFILE_DISPLAY_ORDER = Comparator<ClawProfile> { a, b ->
    val na = a.name.ifBlank { a.id }
    val nb = b.name.ifBlank { b.id }
    compareValues(na, nb)
}
