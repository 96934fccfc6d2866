/*
 * Renders one PDF page into a white-backed ARGB_8888 bitmap at twice the page's size, or returns
 * null for an index outside the document.
 */
package com.peldavo.claw.pages.chat.view

import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.pdf.PdfRenderer
import kotlin.ranges.coerceAtLeast

/**
 * pdf 页面渲染器：按指定页码输出位图，页号越界时返回空。
 */
internal class PdfPageRenderer(private val index: Int) : Function1<PdfRenderer, Bitmap?> {
    override fun invoke(renderer: PdfRenderer): Bitmap? {
        // Checked first because openPage rejects an out-of-range index; with zero pages every
        // index returns null.
        if (index !in 0 until renderer.pageCount) return null
        // use closes the page afterwards, since a renderer allows only one open page at a time.
        return renderer.openPage(index).use { page ->
            val width = (page.width * 2).coerceAtLeast(1)
            val height = (page.height * 2).coerceAtLeast(1)
            Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).apply {
                // Without this fill, areas the page leaves undrawn stay transparent.
                eraseColor(Color.WHITE)
                page.render(this, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY)
            }
        }
    }
}
