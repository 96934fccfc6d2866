package com.peldavo.claw.pages.chat.view

// No-op click handler for the forward-record card modifier.
private val onClick = {}
