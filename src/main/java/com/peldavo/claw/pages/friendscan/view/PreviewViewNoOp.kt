/*
 * Preview-view callback that accepts the view and leaves it unchanged.
 */
package com.peldavo.claw.pages.friendscan.view

import androidx.camera.view.PreviewView

internal object PreviewViewNoOp : (PreviewView) -> Unit {
    override fun invoke(previewView: PreviewView) {
        // Intentionally does nothing.
    }
}
