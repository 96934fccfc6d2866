/*
 * Wraps preview content in the app theme, after setting up app-wide singletons from the
 * application context and switching on mock mode when rendering inside the IDE inspector. It can
 * also lay a named drawable over the content at a chosen opacity, so a screen can be compared
 * against a reference image.
 */
package com.peldavo.claw.common.ui.preview

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalInspectionMode
import androidx.compose.ui.res.painterResource

import com.peldavo.claw.common.app.AppConfig
import com.peldavo.claw.common.i18n.L10n
import com.peldavo.claw.common.storage.ApiCacheManager
import com.peldavo.claw.common.storage.PreferenceManager
import com.peldavo.claw.common.ui.theme.AppTheme

const val CLAW_PREVIEW_WIDTH_DP = 375
const val CLAW_PREVIEW_HEIGHT_DP = 812

@Composable
fun ClawPreviewContainer(
    referenceDrawableName: String? = null,
    referenceAlpha: Float = 0.5f,
    content: @Composable () -> Unit
) {
    val context = LocalContext.current
    val applicationContext = context.applicationContext
    val inspectionMode = LocalInspectionMode.current
    // Initialise app singletons once per context; failures are ignored so the preview still renders.
    remember(applicationContext, inspectionMode) {
        // All four init calls share one runCatching, so an exception in an earlier one skips the
        // later ones and the mock-mode switch.
        runCatching {
            PreferenceManager.init(applicationContext)
            ApiCacheManager.init(applicationContext)
            L10n.init(applicationContext)
            AppConfig.init()
            // Mock mode is set only for inspector rendering, not when the composable runs on a
            // device.
            if (inspectionMode) {
                AppConfig.setMockMode(true)
            }
        }
    }
    // Keyed on the name, so the lookup reruns only when it changes; a blank name such as "  "
    // trims to empty and gives 0, and getIdentifier also returns 0 for an unknown name, which
    // means no overlay.
    val referenceDrawableResId = remember(applicationContext, referenceDrawableName) {
        val drawableName = referenceDrawableName.orEmpty().trim()
        if (drawableName.isBlank()) {
            0
        } else {
            applicationContext.resources.getIdentifier(
                drawableName,
                "drawable",
                applicationContext.packageName
            )
        }
    }
    // An alpha of 1.4 becomes 1 and -0.2 becomes 0.
    val clampedAlpha = referenceAlpha.coerceIn(0f, 1f)

    AppTheme {
        Box(modifier = Modifier.fillMaxSize()) {
            // Content is drawn first so the overlay sits above it, stretched to fill the box
            // whatever the image's aspect ratio.
            content()
            if (referenceDrawableResId != 0) {
                Image(
                    painter = painterResource(id = referenceDrawableResId),
                    contentDescription = null,
                    modifier = Modifier
                        .fillMaxSize()
                        .alpha(clampedAlpha),
                    contentScale = ContentScale.FillBounds
                )
            }
        }
    }
}
