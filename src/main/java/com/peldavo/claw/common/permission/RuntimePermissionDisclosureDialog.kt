/*
 * Shows a one-time disclosure before a runtime permission request and stores acceptance per key in
 * PreferenceManager. The dialog and the gate factory build the key the same way: a trimmed key
 * from the caller, or one made from the title and message resource entry names. If the key was
 * accepted before, no dialog is shown and onConfirm runs from an effect. Otherwise, confirming
 * saves the flag and then calls onConfirm, while dismissing saves nothing, so the dialog appears
 * again next time.
 */
package com.peldavo.claw.common.permission

import androidx.annotation.StringRes
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource

import com.peldavo.claw.R
import com.peldavo.claw.common.storage.PreferenceManager
import com.peldavo.claw.common.ui.UniClawNoticeDialog

@Composable
fun RuntimePermissionDisclosureDialog(
    @StringRes titleRes: Int,
    @StringRes messageRes: Int,
    disclosureKey: String? = null,
    onConfirm: () -> Unit,
    onDismiss: () -> Unit,
) {
    val context = LocalContext.current
    // A blank key falls back to the derived key, e.g. entry names perm_title and perm_msg give
    // perm_title_perm_msg, so dialogs using both strings share one acceptance.
    val resolvedDisclosureKey = remember(context, disclosureKey, titleRes, messageRes) {
        disclosureKey
            ?.trim()
            ?.takeIf { it.isNotBlank() }
            ?: runtimePermissionDisclosureKey(context, titleRes, messageRes)
    }
    // The stored flag is read once per key, not on every recomposition.
    val accepted = remember(resolvedDisclosureKey) {
        PreferenceManager.hasAcceptedRuntimePermissionDisclosure(resolvedDisclosureKey)
    }
    // Lets the effect call the newest onConfirm without restarting when only the lambda changes.
    val currentOnConfirm by rememberUpdatedState(onConfirm)
    if (accepted) {
        // Keyed on the disclosure key, so onConfirm runs once per key while this stays composed,
        // not once per recomposition.
        LaunchedEffect(resolvedDisclosureKey) {
            currentOnConfirm()
        }
        return
    }
    val title = stringResource(titleRes)
    val message = stringResource(messageRes)
    val confirmText = stringResource(R.string.common_permission_continue)
    val dismissText = stringResource(R.string.common_action_cancel)
    // Saves acceptance before calling onConfirm, so a later dialog with this key skips straight to
    // onConfirm.
    val acceptAndConfirm = remember(resolvedDisclosureKey, onConfirm) {
        {
            PreferenceManager.saveRuntimePermissionDisclosureAccepted(resolvedDisclosureKey, true)
            onConfirm()
        }
    }

    UniClawNoticeDialog(
        title = title,
        message = message,
        confirmText = confirmText,
        onConfirm = acceptAndConfirm,
        dismissText = dismissText,
        onDismissClick = onDismiss,
        onDismissRequest = onDismiss,
    )
}

@Composable
fun rememberRuntimePermissionDisclosureGate(
    @StringRes titleRes: Int,
    @StringRes messageRes: Int,
    disclosureKey: String? = null,
): RuntimePermissionDisclosureGate {
    val context = LocalContext.current
    // Same key rules as the dialog, so a gate and a dialog with the same arguments read the same
    // stored flag.
    val resolvedDisclosureKey = remember(context, disclosureKey, titleRes, messageRes) {
        disclosureKey
            ?.trim()
            ?.takeIf { it.isNotBlank() }
            ?: runtimePermissionDisclosureKey(context, titleRes, messageRes)
    }
    return remember(resolvedDisclosureKey) {
        RuntimePermissionDisclosureGate(disclosureKey = resolvedDisclosureKey)
    }
}

private fun runtimePermissionDisclosureKey(
    context: android.content.Context,
    @StringRes titleRes: Int,
    @StringRes messageRes: Int,
): String {
    val titleName = context.safeResourceEntryName(titleRes)
    val messageName = context.safeResourceEntryName(messageRes)
    return "${titleName}_${messageName}"
}

private fun android.content.Context.safeResourceEntryName(@StringRes resId: Int): String {
    // An id with no entry name falls back to its decimal form, so a key is always produced.
    return runCatching { resources.getResourceEntryName(resId) }
        .getOrDefault(resId.toString())
}
