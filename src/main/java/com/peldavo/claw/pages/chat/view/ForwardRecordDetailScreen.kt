/*
 * Shows a forwarded chat record that was handed over through ForwardRecordDetailRouteStore. The
 * state is peeked once; if it is missing, only a blank page is drawn. Otherwise the screen shows a
 * top bar, a date line and a list of bubbles chosen by message type. Image taps open the shared
 * media preview, and file taps go through openForwardFileMessage. The back button clears the store
 * directly, and the screen calls clearOnDispose when it leaves composition. Both ways of leaving
 * for a preview or viewer call retainForNextDispose first.
 */
package com.peldavo.claw.pages.chat.view

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.PlatformTextStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.peldavo.claw.common.router.RouterManager
import com.peldavo.claw.common.ui.GroupStylePageTopBar
import com.peldavo.claw.common.ui.theme.UniClawPageStyle
import com.peldavo.claw.common.ui.theme.getDpText
import com.peldavo.claw.pages.chat.model.FileMeta
import com.peldavo.claw.pages.chat.model.MessageType
import java.text.DateFormat
import java.util.Date
import java.util.Locale

/**
 * 合并转发记录详情页。
 */
@Composable
fun ForwardRecordDetailScreen() {
    // remember has no key, so the state is read once for the life of this composition, and later
    // changes to the store are not picked up.
    val state = remember { ForwardRecordDetailRouteStore.peek() }
    // With the early return nothing below is composed, including the DisposableEffect, so a
    // missing state never triggers clearOnDispose.
    if (state == null) {
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(UniClawPageStyle.pageBackground)
        )
        return
    }

    // Only the date is shown, in medium style for the device locale, and it is reformatted only
    // when the timestamp changes.
    val sourceDate = remember(state.sourceTimestamp) {
        DateFormat.getDateInstance(DateFormat.MEDIUM, Locale.getDefault())
            .format(Date(state.sourceTimestamp))
    }
    val forwardItems = state.card.items

    // Only image items with a non-blank trimmed URL get entries, but each id keeps the item's
    // position in forwardItems. For example, the items text, image, image with a blank URL, image
    // give ids ending _1 and _3 in a list of two, so tapping item 3 opens entry index 1.
    val imagePreviewEntries = remember(forwardItems, state.sourceTimestamp) {
        forwardItems.mapIndexedNotNull { index, item ->
            if (item.messageType != MessageType.IMAGE) return@mapIndexedNotNull null
            val imagePreviewUrl = item.imagePreviewUrl.trim()
            if (imagePreviewUrl.isBlank()) return@mapIndexedNotNull null
            MediaPreviewEntry(
                messageId = "forward_record_${state.sourceTimestamp}_$index",
                messageType = MessageType.IMAGE,
                sourceUri = imagePreviewUrl,
            )
        }
    }
    val context = LocalContext.current
    // The Unit key registers this once, and onDispose runs when the screen leaves composition.
    DisposableEffect(Unit) {
        onDispose {
            ForwardRecordDetailRouteStore.clearOnDispose()
        }
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(UniClawPageStyle.pageBackground),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        GroupStylePageTopBar(
            title = state.card.title,
            onBackClick = {
                // 返回时清理转发详情的短期缓存。
                ForwardRecordDetailRouteStore.clear()
                RouterManager.back()
            },
            dividerColor = UniClawPageStyle.topBarDivider
        )

        Text(
            modifier = Modifier
                .fillMaxWidth()
                .padding(start = 0.dp, top = 4.dp, end = 0.dp, bottom = 0.dp),
            text = sourceDate,
            color = Color(0xFF8A8A8A),
            style = TextStyle(
                fontSize = getDpText(12),
                fontWeight = FontWeight.W400,
                platformStyle = PlatformTextStyle(includeFontPadding = false)
            ),
            textAlign = TextAlign.Center,
            maxLines = 1
        )

        LazyColumn(
            modifier = Modifier
                .fillMaxSize()
                .padding(horizontal = 16.dp, vertical = 12.dp),
            contentPadding = PaddingValues(bottom = 24.dp)
        ) {
            // Items are keyed by position, which the preview id format relies on.
            itemsIndexed(forwardItems) { index, item ->
                when (item.messageType) {
                    MessageType.IMAGE -> {
                        // This key must match the messageId format built for imagePreviewEntries,
                        // or indexOfFirst finds nothing. A miss, for example an image whose
                        // preview URL was blank and skipped, opens no preview.
                        val itemKey = "forward_record_${state.sourceTimestamp}_$index"
                        // The bubble gets the untrimmed URL, while the preview entries use the
                        // trimmed one.
                        ForwardImageBubble(
                            imageUrl = item.imagePreviewUrl,
                            onClick = {
                                val entryIndex = imagePreviewEntries
                                    .indexOfFirst { it.messageId == itemKey }
                                if (entryIndex >= 0) {
                                    // The retain call comes before navigate, so it is already in
                                    // place when this screen is disposed by the move to
                                    // media-preview.
                                    ForwardRecordDetailRouteStore.retainForNextDispose()
                                    MediaPreviewNav.set(imagePreviewEntries, entryIndex)
                                    RouterManager.navigate("pages/chat/media-preview")
                                }
                            }
                        )
                    }

                    MessageType.FILE -> {
                        // fileMeta may be null; the bubble still shows, but tapping it does
                        // nothing.
                        ForwardFileBubble(
                            fileMeta = item.fileMeta,
                            onClick = {
                                item.fileMeta?.let { openForwardFileMessage(context, it) }
                            }
                        )
                    }
                    MessageType.VOICE -> {
                        ForwardVoiceBubble(voiceMeta = item.voiceMeta)
                    }
                    else -> {
                        // Every other type, including plain text, is shown only through its
                        // summary string.
                        ForwardTextBubble(summary = item.summary)
                    }
                }
            }
        }
    }
}

/**
 * Wraps openFileMeta and passes the retain call as beforeViewer instead of making it here, so the
 * cache is retained only if openFileMeta invokes that callback.
 */
internal fun openForwardFileMessage(
    context: Context,
    fileMeta: FileMeta
) {
    openFileMeta(
        context = context,
        fileMeta = fileMeta,
        beforeViewer = {
            // 打开附件预览时保留转发详情的短期缓存。
            ForwardRecordDetailRouteStore.retainForNextDispose()
        }
    )
}
