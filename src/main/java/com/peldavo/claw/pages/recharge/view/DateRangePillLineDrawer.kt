/*
 * Strokes a two-segment chevron into whatever DrawScope it is given. Every point is a fraction of
 * the canvas width and height, so the shape scales to any size.
 */
package com.peldavo.claw.pages.recharge.view

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.unit.dp
import com.peldavo.claw.common.ui.theme.UniClawDesignSpec

// Draws the downward chevron shown in the date range pill.
internal object DateRangePillLineDrawer : (DrawScope) -> Unit {
  override fun invoke(canvas: DrawScope) {
    // The stroke width is converted using the scope's density, so it stays 1.6 dp on every screen.
    val stroke = with(canvas) { 1.6.dp.toPx() }
    // Both arms start 42% down and meet at the centre, 68% down. On a 20 by 20 px canvas the
    // points are (4, 8.4), (10, 13.6) and (16, 8.4).
    val midY = canvas.size.height * 0.42f
    canvas.drawLine(
      color = UniClawDesignSpec.Colors.textSecondary,
      start = Offset(canvas.size.width * 0.2f, midY),
      end = Offset(canvas.size.width * 0.5f, canvas.size.height * 0.68f),
      strokeWidth = stroke,
      cap = StrokeCap.Round,
    )
    canvas.drawLine(
      color = UniClawDesignSpec.Colors.textSecondary,
      start = Offset(canvas.size.width * 0.5f, canvas.size.height * 0.68f),
      end = Offset(canvas.size.width * 0.8f, midY),
      strokeWidth = stroke,
      cap = StrokeCap.Round,
    )
  }
}
