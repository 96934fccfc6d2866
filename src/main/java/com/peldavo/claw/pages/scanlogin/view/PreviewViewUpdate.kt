/*
 * A preview update callback that leaves the view unchanged on recomposition.
 */
package com.peldavo.claw.pages.scanlogin.view

import androidx.camera.view.PreviewView

private object PreviewViewUpdate : (PreviewView) -> Unit {
    override fun invoke(previewView: PreviewView) = Unit
}
