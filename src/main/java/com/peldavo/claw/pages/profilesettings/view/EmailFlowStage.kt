/*
 * Steps of the email change: request, then verify a code, first for the old address, then for the
 * new one.
 */
package com.peldavo.claw.pages.profilesettings.view

/**
 * 修改邮箱页当前处于发送验证码还是输入验证码步骤。
 */
internal enum class EmailFlowStage {
    REQUEST_OLD,
    VERIFY_OLD,
    REQUEST_NEW,
    VERIFY_NEW
}
