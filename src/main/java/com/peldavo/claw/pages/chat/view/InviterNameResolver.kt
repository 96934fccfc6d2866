package com.peldavo.claw.pages.chat.view

/**
 * Trim runs first, so ` "x" ` yields x; a lone quote stays.
 */
private val cleanQuoted: (String) -> String = { value ->
    value.trim().removeSurrounding("\"")
}
