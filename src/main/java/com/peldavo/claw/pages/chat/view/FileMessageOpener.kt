/*
 * Adapts openFileMessage into a one-argument callback by binding the Context once, at
 * construction.
 */
package com.peldavo.claw.pages.chat.view

import android.content.Context
import com.peldavo.claw.pages.chat.model.FileMeta

internal class FileMessageOpener(
    private val context: Context,
) : (FileMeta) -> Unit {
    override fun invoke(fileMeta: FileMeta) = openFileMessage(context, fileMeta)
}
