/*
 * Adapts a Kotlin lambda to the Play services OnSuccessListener interface, passing each task
 * result through unchanged.
 */
package com.peldavo.claw.pages.friendscan.view

import com.google.android.gms.tasks.OnSuccessListener

internal class OnSuccessListenerAdapter(
    private val function: (Any?) -> Unit,
) : OnSuccessListener<Any?> {
    override fun onSuccess(result: Any?) {
        function(result)
    }
}
