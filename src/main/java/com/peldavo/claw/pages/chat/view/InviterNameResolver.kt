/*
 * Trims whitespace, then removes one matching pair of surrounding double quotes.
 */
package com.peldavo.claw.pages.chat.view

internal val cleanQuoted: (String) -> String = { value ->
    value.trim().removeSurrounding("\"")
}
