/*
 * Opens links tapped in Markwon-rendered chat text. A group invite deep link opens the invite
 * dialog in the app, and any other link is passed to the system as an ACTION_VIEW intent.
 */
package com.peldavo.claw.pages.chat.view

import android.content.Intent
import android.view.View

import com.peldavo.claw.features.groupinvite.GroupInviteDeepLink
import com.peldavo.claw.features.groupinvite.GroupInviteDialogController

import io.noties.markwon.LinkResolver

internal object ChatLinkResolver : LinkResolver {
    override fun resolve(
        view: View,
        link: String,
    ) {
        val context = view.context
        val uri = link.toUriWithDefaultScheme()
        val inform = GroupInviteDeepLink.parse(uri)
        if (inform != null) {
            GroupInviteDialogController.show(inform.groupId, inform.inviterId, inform.inviteId)
            return
        }
        // FLAG_ACTIVITY_NEW_TASK lets startActivity run even when the view's context is not an
        // Activity.
        val intent =
            Intent(Intent.ACTION_VIEW, uri)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)

        // Any exception is dropped, such as ActivityNotFoundException when no app handles the URI,
        // so the tap does nothing instead of crashing.
        runCatching {
            context.startActivity(intent)
        }
    }
}
