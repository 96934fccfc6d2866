/*
 * Holds one pending share route state: publish replaces it, peek reads it without removing it, and
 * clear empties it.
 */
package com.peldavo.claw.pages.teamartifacts.view

object TeamArtifactShareRouteStore {
    private var current: TeamArtifactShareRouteState? = null

    fun publish(state: TeamArtifactShareRouteState) {
        current = state
    }

    fun peek(): TeamArtifactShareRouteState? {
        return current
    }

    fun clear() {
        current = null
    }
}
