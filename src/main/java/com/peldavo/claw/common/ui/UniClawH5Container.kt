/*
 * Shows a web page inside Compose by hosting a WebView and drawing caller-supplied loading or
 * error content on top of it. Two state flags drive those overlays, and they are written from
 * three places: the WebViewClient callbacks, the AndroidView update block and their initial
 * values. The factory builds and configures the WebView once, stores it in webViewRef and starts
 * the first load. Each recomposition runs update, which reapplies the settings and loads only a
 * url that has not been requested yet. When the container leaves composition, the WebView held in
 * webViewRef is torn down.
 */
package com.peldavo.claw.common.ui

import android.graphics.Bitmap
import android.view.ViewGroup
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.width
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import com.peldavo.claw.R
import com.peldavo.claw.common.ui.theme.UniClawDesignSpec

@Composable
fun UniClawH5Container(
    url: String,
    modifier: Modifier = Modifier,
    backgroundColor: Color = UniClawDesignSpec.Colors.bgCanvas,
    javaScriptEnabled: Boolean = false,
    domStorageEnabled: Boolean = true,
    useWideViewPort: Boolean = true,
    loadWithOverviewMode: Boolean = true,
    loadingContent: @Composable BoxScope.() -> Unit = { DefaultH5LoadingContent() },
    errorContent: @Composable BoxScope.() -> Unit = { DefaultH5ErrorContent() }
) {
    // The update block resets both flags whenever the url changes; surrounding whitespace does not
    // count as a change.
    val targetUrl = remember(url) { url.trim() }
    // These start as each other's opposite, so a blank or whitespace-only url shows errorContent
    // straight away and never shows the spinner.
    var isLoading by remember { mutableStateOf(targetUrl.isNotBlank()) }
    var hasLoadError by remember { mutableStateOf(targetUrl.isBlank()) }
    // This is a plain holder rather than observed state, and only the disposal code reads it; the
    // factory fills it.
    val webViewRef = remember { mutableStateOf<WebView?>(null) }

    // Because the key is Unit, release runs once, when the container leaves composition, and not
    // when the url changes.
    DisposableEffect(Unit) {
        onDispose {
            webViewRef.value?.releaseUniClawH5WebView()
        }
    }

    Box(modifier = modifier) {
        AndroidView(
            modifier = Modifier.fillMaxSize(),
            factory = { context ->
                WebView(context).apply {
                    // The view is stored before anything loads, so disposal can reach it even if
                    // the first load never finishes.
                    webViewRef.value = this
                    setBackgroundColor(backgroundColor.toArgb())
                    layoutParams = ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT
                    )
                    settings.javaScriptEnabled = javaScriptEnabled
                    settings.domStorageEnabled = domStorageEnabled
                    settings.useWideViewPort = useWideViewPort
                    settings.loadWithOverviewMode = loadWithOverviewMode
                    webChromeClient = WebChromeClient()
                    // These callbacks run on the WebView's side and write straight into the
                    // Compose flags, which triggers recomposition of the overlays.
                    webViewClient = object : WebViewClient() {
                        override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                            super.onPageStarted(view, url, favicon)
                            isLoading = true
                            // Every new navigation clears an earlier error, so retrying or
                            // following a link hides errorContent again.
                            hasLoadError = false
                        }

                        override fun onPageFinished(view: WebView?, url: String?) {
                            super.onPageFinished(view, url)
                            // Only the loading flag is cleared here, so an error reported during
                            // this load stays visible after the finish callback.
                            isLoading = false
                            // A redraw is scheduled once the page has finished.
                            view?.invalidateUniClawH5FirstFrame()
                        }

                        override fun onReceivedError(
                            view: WebView?,
                            request: WebResourceRequest?,
                            error: WebResourceError?
                        ) {
                            super.onReceivedError(view, request, error)
                            // Failures of subresources or subframes, such as a missing image, are
                            // ignored and the page stays shown; only a main-frame failure switches
                            // to errorContent.
                            if (request?.isForMainFrame == true) {
                                isLoading = false
                                hasLoadError = true
                            }
                        }
                    }
                    if (targetUrl.isNotBlank()) {
                        // The tag remembers the last requested url so updates don't reload it
                        tag = targetUrl
                        loadUrl(targetUrl)
                    }
                }
            },
            update = { webView ->
                webView.setBackgroundColor(backgroundColor.toArgb())
                webView.settings.javaScriptEnabled = javaScriptEnabled
                webView.settings.domStorageEnabled = domStorageEnabled
                webView.settings.useWideViewPort = useWideViewPort
                webView.settings.loadWithOverviewMode = loadWithOverviewMode
                if (targetUrl.isNotBlank() && webView.url != targetUrl && webView.tag != targetUrl) {
                    // A load starts only if the url is new to both webView.url and the tag. For
                    // example, if url A redirects to B, webView.url becomes B but the tag is still
                    // A, so recomposing with A does not reload in a loop.
                    isLoading = true
                    hasLoadError = false
                    webView.tag = targetUrl
                    webView.loadUrl(targetUrl)
                } else if (targetUrl.isBlank()) {
                    // A url that turns blank shows the error overlay, while the WebView keeps the
                    // page it last displayed.
                    isLoading = false
                    hasLoadError = true
                }
            }
        )
        // The overlays are declared after AndroidView inside the Box, so they draw over the web
        // content.
        if (isLoading) {
            loadingContent()
        }
        if (hasLoadError) {
            errorContent()
        }
    }
}

@Composable
private fun BoxScope.DefaultH5LoadingContent() {
    // The default spinner is small and centred in the container.
    CircularProgressIndicator(
        modifier = Modifier
            .align(Alignment.Center)
            .width(24.dp),
        strokeWidth = 2.dp
    )
}

@Composable
private fun BoxScope.DefaultH5ErrorContent() {
    // The default error message is a centred localized string in the secondary text colour.
    Text(
        text = stringResource(R.string.common_h5_load_failed),
        modifier = Modifier.align(Alignment.Center),
        style = UniClawDesignSpec.Type.listPreview,
        color = UniClawDesignSpec.Colors.textSecondary
    )
}

// Tears the WebView down step by step; each step's failure is ignored
private fun WebView.releaseUniClawH5WebView() {
    // The steps run in this order: blank the page, stop loading, detach the clients so callbacks
    // stop writing into disposed state, clear the background, then destroy.
    runCatching { loadUrl("about:blank") }
    runCatching { stopLoading() }
    runCatching { webChromeClient = WebChromeClient() }
    runCatching { webViewClient = WebViewClient() }
    runCatching { setBackgroundColor(0) }
    runCatching { destroy() }
}

// Forces a relayout and redraw of the WebView and its parent on the next frame
private fun WebView.invalidateUniClawH5FirstFrame() {
    // post defers the work to the view's message queue, so it runs after the current callback
    // returns.
    post {
        requestLayout()
        invalidate()
        (parent as? ViewGroup)?.invalidate()
    }
}
