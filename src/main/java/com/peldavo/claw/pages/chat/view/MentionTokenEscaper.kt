/*
 * Applies Regex.escape so the text matches literally inside a pattern.
 */
package com.peldavo.claw.pages.chat.view

internal val escape: (String) -> CharSequence = { Regex.escape(it) }
