/*
 * Custom spans for Markwon-rendered chat text. MentionChipSpan swaps a mention's characters for a
 * padded rounded chip. InlineCodeHighlightSpanFactory gives inline code a color and a monospace
 * face. SizedBulletListItemSpan draws list bullets inside a leading margin one block wide. The two
 * drawing spans borrow the Paint that the text layout hands them, and they put back every property
 * they change before returning, because that Paint goes on to draw the text that follows.
 */
package com.peldavo.claw.pages.chat.view

import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.text.Layout
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.text.style.LeadingMarginSpan
import android.text.style.ReplacementSpan
import android.text.style.TypefaceSpan
import io.noties.markwon.MarkwonConfiguration
import io.noties.markwon.RenderProps
import io.noties.markwon.SpanFactory
import io.noties.markwon.core.MarkwonTheme

/**
 * 提及胶囊：把自己 / 所有人的 @ 提及画成带圆角底色的胶囊，文字换成 textColor。
 */
internal class MentionChipSpan(
    private val textColor: Int,
    private val backgroundColor: Int,
    private val horizontalPaddingPx: Int,
    private val verticalPaddingPx: Int,
    private val cornerRadiusPx: Int,
) : ReplacementSpan() {
    override fun getSize(paint: Paint, text: CharSequence, start: Int, end: Int, fm: Paint.FontMetricsInt?): Int {
        // Filling fm from the paint keeps the line's height that of plain text; the vertical
        // padding only enlarges the drawn background, not the layout.
        fm?.let { paint.getFontMetricsInt(it) }
        // The width is the measured text plus padding on both sides, truncated: 40.6px of text
        // with 6px padding gives 52.
        return (paint.measureText(text, start, end) + horizontalPaddingPx * 2).toInt()
    }

    override fun draw(
        canvas: Canvas, text: CharSequence, start: Int, end: Int,
        x: Float, top: Int, y: Int, bottom: Int, paint: Paint,
    ) {
        val width = paint.measureText(text, start, end)
        val oldColor = paint.color
        // The chip hugs the font's ascent and descent around baseline y, not the line's top and
        // bottom: with y = 100, ascent -30, descent 8 and 2px of vertical padding it spans 68 to
        // 110.
        val rect = RectF(
            x,
            y + paint.ascent() - verticalPaddingPx,
            x + width + horizontalPaddingPx * 2,
            y + paint.descent() + verticalPaddingPx,
        )
        paint.color = backgroundColor
        canvas.drawRoundRect(rect, cornerRadiusPx.toFloat(), cornerRadiusPx.toFloat(), paint)
        paint.color = textColor
        canvas.drawText(text, start, end, x + horizontalPaddingPx, y.toFloat(), paint)
        paint.color = oldColor
    }
}

/**
 * 行内代码：只换成等宽字体并着色，不画 Markwon 默认的代码底色块。
 */
internal class InlineCodeHighlightSpanFactory(private val textColor: Int) : SpanFactory {
    override fun getSpans(configuration: MarkwonConfiguration, props: RenderProps): Any =
        arrayOf(ForegroundColorSpan(textColor), TypefaceSpan("monospace"))
}

/**
 * 无序列表项：第一层画实心圆点，更深的层级画空心圆圈；圆点尺寸由调用方按像素给出。
 */
internal class SizedBulletListItemSpan(
    private val theme: MarkwonTheme,
    private val level: Int,
    private val filledBulletSizePx: Int,
    private val hollowBulletSizePx: Int,
    private val hollowBulletStrokeWidthPx: Int,
) : LeadingMarginSpan {
    val isFilled: Boolean get() = level == 0

    override fun getLeadingMargin(first: Boolean): Int = theme.getBlockMargin()

    override fun drawLeadingMargin(
        c: Canvas, p: Paint, x: Int, dir: Int, top: Int, baseline: Int, bottom: Int,
        text: CharSequence, start: Int, end: Int, first: Boolean, layout: Layout?,
    ) {
        // Only the first line of the item carries the bullet.
        if (!first || (text is Spanned && text.getSpanStart(this) != start)) return
        val oldStyle = p.style
        val oldStroke = p.strokeWidth
        val size = if (isFilled) filledBulletSizePx else hollowBulletSizePx
        // dir is 1 for left-to-right and -1 for right-to-left, so the bullet sits half a block
        // margin in from x: a 48px margin puts it 24px from the left edge, or at x - 24 in RTL.
        val centerX = x + dir * (theme.getBlockMargin() / 2f)
        // ascent is negative, so this is halfway up the glyphs: baseline 100 and ascent -30 give
        // 85.
        val centerY = (baseline + p.ascent() / 2f)
        if (isFilled) {
            p.style = Paint.Style.FILL
        } else {
            p.style = Paint.Style.STROKE
            p.strokeWidth = hollowBulletStrokeWidthPx.toFloat()
        }
        c.drawCircle(centerX, centerY, size / 2f, p)
        p.style = oldStyle
        p.strokeWidth = oldStroke
    }
}
