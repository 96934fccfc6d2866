/*
 * Reports which screens of a NavController are visible. Each back stack entry reached through a
 * destination change gets one lifecycle observer, which turns resume, pause and destroy events
 * into log lines and, once the privacy agreement is accepted, into RefDigManager page calls. The
 * observer map and the resumed set are shared by the listener, every observer and the dispose
 * block. Disposal pauses every tracked entry and detaches all observers.
 */
package com.peldavo.claw.common.lifecycle

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavController
import com.peldavo.claw.common.log.Logger
import com.peldavo.claw.features.auth.AuthState
import com.gartalix.sdk.acanalyticssdk.ref.RefDigManager

object TrackScreenLifecycle {

    private const val TAG = "TrackScreenLifecycle"

    @Composable
    operator fun invoke(navController: NavController) {
        // Keyed by entry, so returning to an entry that is already observed never adds a second
        // observer.
        val observers = mutableMapOf<NavBackStackEntry, LifecycleEventObserver>()
        val resumedEntries = mutableSetOf<NavBackStackEntry>()

        DisposableEffect(navController) {
            val destinationListener = NavController.OnDestinationChangedListener { _, destination, _ ->
                val entry = navController.currentBackStackEntry ?: return@OnDestinationChangedListener
                val routePattern = destination.route ?: "destination#${destination.id}"
                // For example, "detail/{id}?tab={t}" is cut at "?" to "detail/{id}", and the split
                // stops at "{id}", giving "detail".
                val pageId = resolvePageId(routePattern)
                val args = entry.arguments.toSimpleLog()
                Logger.d(TAG, "open page=$pageId route=$routePattern args=$args")

                // The open line is still logged for a repeat visit; only the observer setup is
                // skipped.
                if (entry in observers) return@OnDestinationChangedListener

                val observer = LifecycleEventObserver { _, event ->
                    when (event) {
                        Lifecycle.Event.ON_RESUME -> handleResume(resumedEntries, entry, pageId, args)
                        Lifecycle.Event.ON_PAUSE -> handlePause(resumedEntries, entry, pageId)
                        Lifecycle.Event.ON_DESTROY -> {
                            Logger.d(TAG, "onDestroy page=$pageId")
                            // A destroyed entry that was still resumed is reported paused before
                            // it is reported destroyed.
                            handlePause(resumedEntries, entry, pageId)
                            if (AuthState.hasAcceptedPrivacyAgreement()) {
                                RefDigManager.getInstance().onPageDestroyed(pageId, entry)
                            }
                            observers.remove(entry)
                        }
                        else -> Unit
                    }
                }

                observers[entry] = observer
                entry.lifecycle.addObserver(observer)

                // handleResume ignores entries already in the set, so the page counts as resumed
                // once, even if addObserver already delivered ON_RESUME.
                if (entry.lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) {
                    handleResume(resumedEntries, entry, pageId, args)
                }
            }

            navController.addOnDestinationChangedListener(destinationListener)

            onDispose {
                navController.removeOnDestinationChangedListener(destinationListener)
                observers.forEach { (entry, observer) ->
                    val routePattern = entry.destination.route ?: "destination#${entry.destination.id}"
                    val pageId = resolvePageId(routePattern)
                    handlePause(resumedEntries, entry, pageId)
                    entry.lifecycle.removeObserver(observer)
                }
                observers.clear()
                resumedEntries.clear()
            }
        }
    }

    private fun handleResume(
        resumedEntries: MutableSet<NavBackStackEntry>,
        entry: NavBackStackEntry,
        pageId: String,
        args: String,
    ) {
        // The entry is recorded before the consent check, so a later pause stays paired with this
        // resume.
        if (!resumedEntries.add(entry)) return
        Logger.d(TAG, "onResume page=$pageId args=$args")
        if (!AuthState.hasAcceptedPrivacyAgreement()) return
        RefDigManager.getInstance().onPageResumed(pageId, entry)
    }

    private fun handlePause(
        resumedEntries: MutableSet<NavBackStackEntry>,
        entry: NavBackStackEntry,
        pageId: String,
    ) {
        // Entries that were never resumed produce no pause.
        if (!resumedEntries.remove(entry)) return
        Logger.d(TAG, "onPause page=$pageId")
        if (!AuthState.hasAcceptedPrivacyAgreement()) return
        RefDigManager.getInstance().onPagePaused(pageId, entry)
    }
}
