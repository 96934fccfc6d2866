package com.peldavo.claw.pages.friends.view

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.dp

/** “龙虾创建中”状态环：灰色圆弧，从 20° 起扫过 300°。 */
internal val CreatingLobsterStatusBadgeArc: DrawScope.() -> Unit = {
    drawArc(
        color = Color(0xFF717171),
        startAngle = 20f,
        sweepAngle = 300f,
        useCenter = false,
        style = Stroke(
            width = 0.5.dp.toPx(),
            cap = StrokeCap.Round,
        ),
    )
}
