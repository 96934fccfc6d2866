/*
 * Builds the app-wide Material 3 theme from the design spec. A light color scheme and a typography
 * set are created once when the file loads. AppTheme then wraps its content in MaterialTheme after
 * overriding two composition locals. The override keeps the device's pixel density but pins font
 * scale to 1, and replaces the default indication with one that draws no press feedback.
 */
package com.peldavo.claw.common.ui.theme

import androidx.compose.foundation.LocalIndication
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Typography
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Density

/**
 * 全应用统一 MaterialTheme。
 */
private val ClawColors: ColorScheme = lightColorScheme(
    primary = UniClawDesignSpec.Colors.brandGreen,
    onPrimary = UniClawDesignSpec.Colors.textOnBrand,
    primaryContainer = UniClawDesignSpec.Colors.bubbleSelfBg,
    onPrimaryContainer = UniClawDesignSpec.Colors.textPrimary,
    secondary = UniClawDesignSpec.Colors.brandBlue,
    onSecondary = UniClawDesignSpec.Colors.textOnBrand,
    secondaryContainer = UniClawDesignSpec.Colors.bgSurface,
    onSecondaryContainer = UniClawDesignSpec.Colors.textPrimary,
    background = UniClawPageStyle.pageBackground,
    onBackground = UniClawDesignSpec.Colors.textPrimary,
    surface = UniClawDesignSpec.Colors.bgSurface,
    onSurface = UniClawDesignSpec.Colors.textPrimary,
    surfaceVariant = UniClawDesignSpec.Colors.bgSecondary,
    onSurfaceVariant = UniClawDesignSpec.Colors.textSecondary,
    outline = UniClawDesignSpec.Colors.borderDefault,
)

/** 应用统一字体排版，取自 [UniClawDesignSpec.Type]。 */
private val ClawTypography = Typography(
    headlineLarge = UniClawDesignSpec.Type.h1,
    titleLarge = UniClawDesignSpec.Type.headerTitle,
    titleMedium = UniClawDesignSpec.Type.listTitle,
    bodyLarge = UniClawDesignSpec.Type.subtitle,
    bodyMedium = UniClawDesignSpec.Type.listPreview,
    bodySmall = UniClawDesignSpec.Type.meta,
    labelLarge = UniClawDesignSpec.Type.primaryButton,
    labelMedium = UniClawDesignSpec.Type.navActive,
    labelSmall = UniClawDesignSpec.Type.read,
)

/** 保留设备像素密度，字体缩放固定为 1，并全局关闭点击反馈。 */
@Composable
fun AppTheme(content: @Composable () -> Unit) {
    val fixedDensity = LocalDensity.current
    // Keyed on the incoming density, so it is rebuilt only when that changes. For example, density
    // 2.75 with fontScale 1.3 becomes 2.75 with fontScale 1, so 14.sp lays out as 14dp whatever
    // the system font size is.
    val appDensity = remember(fixedDensity) {
        Density(density = fixedDensity.density, fontScale = 1f)
    }
    // These providers sit outside MaterialTheme, so the theme's content and anything that reads
    // LocalIndication see the pinned font scale and the no-op indication.
    CompositionLocalProvider(
        LocalDensity provides appDensity,
        LocalIndication provides UniClawNoIndication,
    ) {
        MaterialTheme(
            colorScheme = ClawColors,
            typography = ClawTypography,
            content = content,
        )
    }
}
