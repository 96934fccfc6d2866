/*
 * Draws circular avatars in Compose. A shared frame paints a shadow and a border ring, then clips
 * an inner fill, and AvatarView decides what goes inside it. AvatarView trims the avatar string
 * and prefers a catalog preset; failing that, it loads a URI- or URL-like string with Coil;
 * otherwise it draws a fallback image chosen by role. A failed load is remembered per URL, which
 * swaps in the fallback on the next recomposition, and the last loaded URL can stay underneath a
 * new one until that one loads. A separate helper adds a cache-busting query parameter to http(s)
 * URLs.
 */
package com.peldavo.claw.common.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.requiredSize
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import com.peldavo.claw.common.ui.theme.UniClawDesignSpec

/**
 * The border is 5% of the avatar size, clamped between 1dp and the design-spec maximum. A zero or
 * negative size falls back to the conversation avatar size, so the clamp always gets a sensible
 * input; for example, 42dp gives 2.1dp before clamping.
 */
private fun scaledAvatarFrameBorderWidth(size: Dp): Dp {
    val safeSize = size.takeIf { it.value > 0f } ?: UniClawDesignSpec.Size.conversationAvatar
    return (safeSize * 0.05f).coerceIn(1.dp, UniClawDesignSpec.Avatar.frameBorderWidth)
}

@Composable
fun UniClawAvatarFrame(
    size: Dp,
    modifier: Modifier = Modifier,
    backgroundColor: Color = UniClawDesignSpec.Avatar.frameBackground,
    backgroundBrush: Brush? = null,
    borderColor: Color = UniClawDesignSpec.Avatar.frameBorder,
    borderWidth: Dp = scaledAvatarFrameBorderWidth(size),
    shadowElevation: Dp = UniClawDesignSpec.Avatar.frameShadowElevation,
    shadowColor: Color = UniClawDesignSpec.Avatar.frameShadow,
    contentAlignment: Alignment = Alignment.Center,
    content: @Composable () -> Unit,
) {
    val clipShape = CircleShape
    // When a brush is given, it replaces backgroundColor entirely.
    val fillModifier = if (backgroundBrush != null) {
        Modifier.background(backgroundBrush)
    } else {
        Modifier.background(backgroundColor)
    }
    // The outer box is painted in borderColor. requiredSize forces exactly `size` whatever the
    // parent allows, and the shadow does not clip, because the inner box does the clipping.
    Box(
        modifier = modifier
            .requiredSize(size)
            .shadow(shadowElevation, clipShape, clip = false, spotColor = shadowColor, ambientColor = shadowColor)
            .background(borderColor, clipShape),
        contentAlignment = contentAlignment,
    ) {
        // Padding by borderWidth leaves a ring of the outer colour visible as the border. With
        // 42dp and a 2.1dp border, the fill circle is 37.8dp across. Clipping comes before the
        // fill, so both the background and the content stay inside the circle.
        Box(
            modifier = Modifier
                .matchParentSize()
                .padding(borderWidth)
                .clip(clipShape)
                .then(fillModifier),
            contentAlignment = contentAlignment,
        ) {
            content()
        }
    }
}

@Composable
fun AvatarView(
    label: String,
    isClaw: Boolean,
    size: Dp = 42.dp,
    modifier: Modifier = Modifier,
    avatarUrl: String = "",
    fallbackLabel: String = "U",
    avatarRole: AvatarRole = if (isClaw) AvatarRole.LOBSTER else AvatarRole.USER,
    groupFallbackDrawableResId: Int = com.peldavo.claw.R.drawable.avatar_group_default,
    holdPreviousRemoteImageUntilLoaded: Boolean = false,
    useNeutralFallback: Boolean = false,
    borderWidth: Dp = scaledAvatarFrameBorderWidth(size),
    shadowElevation: Dp = UniClawDesignSpec.Avatar.frameShadowElevation,
    shadowColor: Color = UniClawDesignSpec.Avatar.frameShadow,
) {
    val trimmedAvatar = avatarUrl.trim()
    // A preset found here always wins over a remote image in the frame content below.
    val presetDrawable = DefaultAvatarCatalog.resolveDrawable(trimmedAvatar)
    // Only http, https, content, file or data:image strings are loaded remotely; anything else
    // gives null.
    val remoteModel: String? = trimmedAvatar.takeIf { isImageUriOrUrl(it) }
    // Keyed on remoteModel, so a new URL resets the failure flag and gets a fresh attempt.
    val remoteLoadFailed = remember(remoteModel) { mutableStateOf(false) }
    // Last remote URL that finished loading (Coil). Used only to smooth transitions when switching to a new URL.
    val lastSuccessfulRemoteUrl = remember { mutableStateOf("") }
    // Once a load fails, this turns false and the role fallback replaces the AsyncImage.
    val hasRemoteOrPreset =
        presetDrawable != null || (remoteModel != null && !remoteLoadFailed.value)

    val ringWidth = borderWidth
    // isClaw picks the lobster gradient even when avatarRole was passed as something else.
    val fallbackGradient = if (avatarRole == AvatarRole.LOBSTER || isClaw) {
        Brush.linearGradient(listOf(UniClawDesignSpec.Avatar.hybridOnStart, UniClawDesignSpec.Avatar.hybridOnEnd))
    } else {
        UniClawDesignSpec.Avatar.mixedABrush()
    }

    val safeFallback = label.ifBlank { fallbackLabel }
    // Stable preset for user avatar when remote URL is missing (per recipient key = URL or label).
    val presetCacheKey = trimmedAvatar.ifBlank { safeFallback.ifBlank { "user" } }
    val userAvatarDrawable = DefaultAvatarCatalog.defaultUserDrawable(presetCacheKey)
    val lobsterFallbackDrawable = DefaultAvatarCatalog.defaultLobsterDrawable(safeFallback.ifBlank { "lobster" })
    // Fallback drawn when neither a preset nor a remote image is shown.
    val drawRemoteFallback: @Composable () -> Unit = {
        if (useNeutralFallback) {
            // Leave the frame transparent until Coil has the new image to paint.
        } else {
        // Roles other than these three draw nothing, leaving only the frame background.
        when (avatarRole) {
            AvatarRole.GROUP -> {
                Image(
                    painter = painterResource(groupFallbackDrawableResId),
                    contentDescription = null,
                    modifier = Modifier.fillMaxSize(),
                    contentScale = ContentScale.Crop,
                )
            }
            AvatarRole.LOBSTER -> {
                Image(
                    painter = painterResource(lobsterFallbackDrawable),
                    contentDescription = null,
                    modifier = Modifier.fillMaxSize(),
                    contentScale = ContentScale.Crop,
                )
            }
            AvatarRole.USER -> {
                Image(
                    painter = painterResource(userAvatarDrawable),
                    contentDescription = null,
                    modifier = Modifier.fillMaxSize(),
                    contentScale = ContentScale.Crop,
                )
            }
            else -> Unit
        }
        }
    }

    // A user avatar with an image sits on the plain frame colour; other roles with an image get
    // the gradient behind it. With no image, the brush is null and the fallback draws over the
    // plain colour.
    val hideFrameGradient = hasRemoteOrPreset && avatarRole == AvatarRole.USER
    val frameBg = UniClawDesignSpec.Avatar.frameBackground
    val frameBgBrush = if (hasRemoteOrPreset && !hideFrameGradient) fallbackGradient else null
    UniClawAvatarFrame(
        size = size,
        modifier = modifier,
        backgroundColor = frameBg,
        backgroundBrush = frameBgBrush,
        borderWidth = ringWidth,
        shadowElevation = shadowElevation,
        shadowColor = shadowColor,
    ) {
        if (hasRemoteOrPreset) {
            if (presetDrawable != null) {
                Image(
                    painter = painterResource(presetDrawable),
                    contentDescription = null,
                    modifier = Modifier.fillMaxSize(),
                    contentScale = ContentScale.Crop,
                )
            } else {
                // Previous bitmap only when switching to a different URL; not when failing or retrying the same URL.
                val prevAvatarBehind = if (!holdPreviousRemoteImageUntilLoaded) {
                    null
                } else {
                    // The previous bitmap is dropped when it is blank or the same URL, so retrying
                    // or failing the same URL shows the fallback, not a stale image.
                    lastSuccessfulRemoteUrl.value.takeUnless { it.isBlank() || it == remoteModel }
                }
                if (prevAvatarBehind != null) {
                    AsyncImage(
                        model = prevAvatarBehind,
                        contentDescription = null,
                        modifier = Modifier.fillMaxSize(),
                        contentScale = ContentScale.Crop,
                    )
                } else {
                    drawRemoteFallback()
                }
                // Drawn last, this sits on top of the previous bitmap or the fallback, which shows
                // through until this image has loaded.
                AsyncImage(
                    model = remoteModel,
                    contentDescription = null,
                    modifier = Modifier.fillMaxSize(),
                    onSuccess = { lastSuccessfulRemoteUrl.value = remoteModel.orEmpty() },
                    onError = { remoteLoadFailed.value = true },
                    // Crop keeps the aspect ratio and may cut off edges.
                    contentScale = ContentScale.Crop,
                )
            }
        } else {
            drawRemoteFallback()
        }
    }
}

private fun isImageUriOrUrl(value: String): Boolean {
    if (value.isBlank()) return false
    // Lowercasing makes the prefix check case-insensitive, while the original string is still what
    // gets loaded.
    val lowered = value.lowercase()
    return lowered.startsWith("http://") ||
        lowered.startsWith("https://") ||
        lowered.startsWith("content://") ||
        lowered.startsWith("file://") ||
        lowered.startsWith("data:image/")
}

/**
 * Appends a `claw_img` query parameter to http(s) URLs so the image is fetched again.
 */
fun appendAvatarImageLoadCacheBust(url: String, bustToken: Long): String {
    val trimmed = url.trim()
    if (trimmed.isBlank()) return trimmed
    // A zero or negative token leaves the URL unchanged, so callers can pass 0 to mean no busting.
    if (bustToken <= 0L) return trimmed
    val lower = trimmed.lowercase()
    // Content, file and data URIs come back trimmed but otherwise unmodified.
    if (!lower.startsWith("http://") && !lower.startsWith("https://")) return trimmed
    // A URL that already has a query gets "&claw_img=7" for token 7; one without a query gets
    // "?claw_img=7".
    val joiner = if (trimmed.contains("?")) "&" else "?"
    return "${trimmed}${joiner}claw_img=$bustToken"
}
