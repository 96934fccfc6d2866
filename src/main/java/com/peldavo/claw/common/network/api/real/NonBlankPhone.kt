package com.peldavo.claw.common.network.api.real

/** 联系人：丢弃空白手机号。 */
internal val PHONE_NOT_BLANK: (String) -> Boolean = { it.isNotBlank() }
