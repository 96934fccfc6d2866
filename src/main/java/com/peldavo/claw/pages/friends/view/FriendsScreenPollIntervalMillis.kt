/*
 * Returns a fixed polling interval of 3000 milliseconds, three seconds.
 */
package com.peldavo.claw.pages.friends.view

internal val FriendsScreenPollIntervalMillis: () -> Long = { 3_000L }
