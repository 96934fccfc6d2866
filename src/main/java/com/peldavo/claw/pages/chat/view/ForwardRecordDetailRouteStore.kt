/*
 * Keeps at most one route state in a singleton: publish replaces it, peek reads it, and
 * clearOnDispose drops it unless retainForNextDispose was called first.
 */
package com.peldavo.claw.pages.chat.view

object ForwardRecordDetailRouteStore {
    private var current: ForwardRecordDetailRouteState? = null
    private var preserveOnNextDispose: Boolean = false

    fun publish(state: ForwardRecordDetailRouteState) {
        current = state
    }

    fun peek(): ForwardRecordDetailRouteState? = current

    fun clear() {
        current = null
        preserveOnNextDispose = false
    }

    fun retainForNextDispose() {
        preserveOnNextDispose = true
    }

    fun clearOnDispose() {
        // One retain call spares only the next dispose, because the flag is reset here.
        if (preserveOnNextDispose) {
            preserveOnNextDispose = false
            return
        }
        clear()
    }
}
