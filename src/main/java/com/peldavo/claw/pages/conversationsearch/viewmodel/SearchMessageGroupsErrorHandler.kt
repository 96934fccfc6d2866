/*
 * Error callback for message group searches that ignores every throwable it receives.
 */
package com.peldavo.claw.pages.conversationsearch.viewmodel

internal object SearchMessageGroupsErrorHandler : (Throwable) -> Unit {
    override fun invoke(it: Throwable) {
        // 搜索失败时忽略异常。
    }
}
