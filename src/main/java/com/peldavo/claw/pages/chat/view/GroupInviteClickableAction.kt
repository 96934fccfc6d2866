package com.peldavo.claw.pages.chat.view

// No-op click handler for the group-invite card modifier.
private val onClick = {}
