package com.peldavo.claw.common.network.api.real

/** 联系人：手机号去首尾空白。 */
internal val TRIM_PHONE: (String) -> String = { it.trim() }
