package com.peldavo.claw.pages.conversationsearch.api

/**
 * Top-level private, so only code in this file can read this cap.
 */
private const val LOCAL_HISTORY_SCAN_LIMIT = 120
