/*
 * Comparator that orders ClawProfile values by createdAt descending, newest first, by passing o2
 * before o1.
 */
package com.peldavo.claw.common.network.api.mock

import com.peldavo.claw.pages.adoptclaw.model.ClawProfile

import kotlin.comparisons.compareValues

/** 按创建时间倒序 */
class LoginSortByCreatedDesc : Comparator<ClawProfile> {
    override fun compare(o1: ClawProfile, o2: ClawProfile): Int = compareValues(o2.createdAt, o1.createdAt)
}
