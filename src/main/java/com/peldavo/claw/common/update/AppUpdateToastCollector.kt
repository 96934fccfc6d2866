/*
 * Turns each string emitted into a flow into a short toast through UniClawToast, using the Context
 * given when the collector is built.
 */
package com.peldavo.claw.common.update

import android.content.Context
import android.widget.Toast
import com.peldavo.claw.common.ui.UniClawToast
import kotlinx.coroutines.flow.FlowCollector

private class AppUpdateToastCollector(
    private val context: Context,
) : FlowCollector<String> {
    override suspend fun emit(value: String) {
        UniClawToast.show(context, value, Toast.LENGTH_SHORT)
    }
}
