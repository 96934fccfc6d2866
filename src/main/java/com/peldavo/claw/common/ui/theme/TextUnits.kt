package com.peldavo.claw.common.ui.theme

import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp

// 按 1dp=1sp 换算文字尺寸，不随系统字体缩放变化。
private val FixedTextDensity = Density(density = 1f, fontScale = 1f)

/**
 * With density and fontScale both 1, 16.dpText yields 16.sp, matching 16dp under AppTheme.
 */
private fun dpTextUnit(value: Float): TextUnit = with(FixedTextDensity) {
    value.dp.toSp()
}

val Int.dpText: TextUnit
    get() = dpTextUnit(toFloat())

val Float.dpText: TextUnit
    get() = dpTextUnit(this)

val Double.dpText: TextUnit
    get() = dpTextUnit(toFloat())

// Aliases for callers that use the getter spelling; own JVM names, as getDpText(I) is dpText's getter.
@JvmName("dpTextOf")
fun getDpText(value: Int): TextUnit = value.dpText

@JvmName("dpTextOfReceiver")
fun Int.getDpText(): TextUnit = dpText
