/*
 * Turns a chat message's markdown into views inside Compose. The text has its line breaks
 * normalized and is then split into plain-markdown blocks and pipe tables. Text blocks are shown
 * in an AppCompatTextView, styled by a customized Markwon instance. A second pass over that text
 * colors or chip-styles '@' mentions and makes them clickable. Tables become a horizontally
 * scrollable Compose grid whose cells reuse the same text renderer, and row dividers are drawn at
 * the summed column widths so they line up with the cells. Table detection skips fenced code, so
 * pipe lines inside code stay text.
 */
package com.peldavo.claw.pages.chat.view

import android.content.Context
import android.graphics.Typeface
import android.net.Uri
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.method.LinkMovementMethod
import android.text.style.ForegroundColorSpan
import android.text.util.Linkify
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import androidx.appcompat.widget.AppCompatTextView
import androidx.compose.foundation.border
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.coerceIn
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.isUnspecified
import androidx.compose.ui.viewinterop.AndroidView
import com.peldavo.claw.common.ui.theme.UniClawDesignSpec
import com.peldavo.claw.common.ui.theme.dpText
import io.noties.markwon.AbstractMarkwonPlugin
import io.noties.markwon.Markwon
import io.noties.markwon.MarkwonConfiguration
import io.noties.markwon.MarkwonSpansFactory
import io.noties.markwon.MarkwonVisitor
import io.noties.markwon.SoftBreakAddsNewLinePlugin
import io.noties.markwon.core.CoreProps
import io.noties.markwon.core.MarkwonTheme
import io.noties.markwon.ext.strikethrough.StrikethroughPlugin
import io.noties.markwon.ext.tables.TableAwareMovementMethod
import io.noties.markwon.ext.tables.TablePlugin
import io.noties.markwon.ext.tables.TableTheme
import io.noties.markwon.html.HtmlPlugin
import io.noties.markwon.linkify.LinkifyPlugin
import java.util.Locale
import org.commonmark.node.BulletList
import org.commonmark.node.Code
import org.commonmark.node.Heading
import org.commonmark.node.ListItem
import org.commonmark.node.OrderedList
import org.commonmark.node.Paragraph
import org.commonmark.node.ThematicBreak

/**
 * Clips the whole table box and shapes its outer border, so row backgrounds do not paint past the
 * rounded corners.
 */
internal val MarkdownTableShape: RoundedCornerShape = RoundedCornerShape(8.dp)
/**
 * Used both for the outer table border and for the column dividers and bottom line that each row
 * draws itself.
 */
internal val MarkdownTableBorderColor: Color = Color(0xFFE1E4EA)
/**
 * The header row always gets this fill, while body rows alternate between the two colors below.
 */
internal val MarkdownTableHeaderBackground: Color = Color(0xFFF6F8FB)
internal val MarkdownTableEvenBackground: Color = Color(0xFFF9FAFC)
internal val MarkdownTableOddBackground: Color = Color.White
/**
 * Applied on both sides of a cell, so the inner text width is the column width minus twice this
 * value.
 */
internal val MarkdownTableCellHorizontalPadding: Dp = 10.dp

internal val MarkdownTableCellVerticalPadding: Dp = 9.dp

/**
 * Lower and upper clamps for tableColumnWidths; a column is never narrower than 64dp or wider than
 * 220dp, whatever its text.
 */
internal val MarkdownTableMinColumnWidth: Dp = 64.dp

internal val MarkdownTableMaxColumnWidth: Dp = 220.dp

/**
 * Used when a row needs a width for a column index that columnWidths has no entry for, both for
 * laying out cells and for placing dividers.
 */
internal val MarkdownTableFallbackColumnWidth: Dp = 96.dp

/**
 * Handed to InlineCodeHighlightSpanFactory as an ARGB int when the Markwon instance is built.
 */
internal val ChatInlineCodeTextColor: Color = UniClawDesignSpec.Colors.textLink

/**
 * Text color for mentions that are not of the current member; those get a plain
 * ForegroundColorSpan, not a chip.
 */
private val ChatMentionTextColor: Color = UniClawDesignSpec.Colors.green700

private val ChatMentionChipBackgroundColor: Color = UniClawDesignSpec.Colors.brandGreen

/**
 * Entry point for one message. When the normalized text holds a single text block, it is drawn
 * directly with the caller's modifier. Otherwise the text and table blocks are stacked in a
 * Column, and only that Column receives the modifier. The same styling and mention settings are
 * passed down to every block.
 */
@Composable
fun MarkdownMessageText(
    markdown: String,
    modifier: Modifier = Modifier,
    style: TextStyle = TextStyle.Default,
    color: Color = Color.Unspecified,
    linkColor: Color = UniClawDesignSpec.Colors.textLink,
    selfMentionLabels: Set<String> = emptySet(),
    mentionLabels: Set<String> = emptySet(),
    selfMentionBackgroundColor: Color = ChatMentionChipBackgroundColor,
    selfMentionTextColor: Color = UniClawDesignSpec.Colors.textOnBrand,
    selectable: Boolean = false,
    onLongPress: (() -> Unit)? = null,
    onMentionClick: ((String) -> Unit)? = null,
) {
    // Trailing whitespace is cut so that trailing blank lines do not leave empty space under the
    // bubble; the result keys the block split below.
    val normalizedMarkdown = remember(markdown) {
        normalizeChatLineBreaks(markdown).trimEnd()
    }
    // Parsing lines into blocks is only redone when the normalized text changes, not on every
    // recomposition.
    val blocks = remember(normalizedMarkdown) {
        normalizedMarkdown.toMarkdownRenderBlocks()
    }
    // Fast path: plain markdown without a table avoids the extra Column and spacer layout.
    if (blocks.size == 1 && blocks[0] is MarkdownTextBlock) {
        MarkdownMessageTextContent(
            markdown = normalizedMarkdown,
            modifier = modifier,
            style = style,
            color = color,
            linkColor = linkColor,
            selfMentionLabels = selfMentionLabels,
            mentionLabels = mentionLabels,
            selfMentionBackgroundColor = selfMentionBackgroundColor,
            selfMentionTextColor = selfMentionTextColor,
            selectable = selectable,
            onLongPress = onLongPress,
            onMentionClick = onMentionClick,
        )
        return
    }
    // The blocks themselves get no modifier; each one sizes to its own content inside the Column.
    Column(modifier = modifier) {
        blocks.forEachIndexed { index, block ->
            if (index > 0) {
                // A fixed 10dp gap goes between consecutive blocks only, never before the first
                // one.
                Spacer(modifier = Modifier.height(10.dp))
            }
            when (block) {
                is MarkdownTextBlock -> MarkdownMessageTextContent(
                    markdown = block.markdown,
                    style = style,
                    color = color,
                    linkColor = linkColor,
                    selfMentionLabels = selfMentionLabels,
                    mentionLabels = mentionLabels,
                    selfMentionBackgroundColor = selfMentionBackgroundColor,
                    selfMentionTextColor = selfMentionTextColor,
                    selectable = selectable,
                    onLongPress = onLongPress,
                    onMentionClick = onMentionClick,
                )

                is MarkdownTableBlock -> MarkdownTableView(
                    table = block.table,
                    style = style,
                    color = color,
                    linkColor = linkColor,
                    selfMentionLabels = selfMentionLabels,
                    mentionLabels = mentionLabels,
                    selfMentionBackgroundColor = selfMentionBackgroundColor,
                    selfMentionTextColor = selfMentionTextColor,
                    selectable = selectable,
                    onLongPress = onLongPress,
                    onMentionClick = onMentionClick,
                )
            }
        }
    }
}

/**
 * Renders one markdown string in a platform TextView. Markwon parses the text, trailing line
 * breaks are removed, and mention spans are added. The result is cached on every input that
 * changes the spans, and the view is then reconfigured on each update. The alignment parameter is
 * only set by table cells; top-level text uses Start.
 */
@Composable
internal fun MarkdownMessageTextContent(
    markdown: String,
    modifier: Modifier = Modifier,
    style: TextStyle = TextStyle.Default,
    color: Color = Color.Unspecified,
    linkColor: Color = UniClawDesignSpec.Colors.textLink,
    selfMentionLabels: Set<String> = emptySet(),
    mentionLabels: Set<String> = emptySet(),
    selfMentionBackgroundColor: Color = ChatMentionChipBackgroundColor,
    selfMentionTextColor: Color = UniClawDesignSpec.Colors.textOnBrand,
    selectable: Boolean = false,
    onLongPress: (() -> Unit)? = null,
    onMentionClick: ((String) -> Unit)? = null,
    alignment: MarkdownTableAlignment = MarkdownTableAlignment.Start,
) {
    val context = LocalContext.current
    // The click lambda that goes into the cached spans reads this state, so a new onMentionClick
    // takes effect without rebuilding the spans.
    val latestOnMentionClick = rememberUpdatedState(onMentionClick)
    // Building Markwon sets up plugins and themes, so it is redone only when the context or link
    // color changes; the link color is baked into its theme.
    val markwon = remember(context, linkColor) {
        buildMessageMarkwon(
            context = context,
            linkColor = linkColor.toArgb(),
        )
    }
    // Labels are trimmed, stripped of '@' and lowercased once here, so highlightMentions can
    // compare them directly with its own normalized labels.
    val normalizedSelfMentionLabels = remember(selfMentionLabels) {
        selfMentionLabels.mapNotNull(::normalizeMentionLabel).toSet()
    }
    val normalizedMentionLabels = remember(mentionLabels) {
        mentionLabels.mapNotNull(::normalizeMentionLabel).toSet()
    }
    // onMentionClick is deliberately not a key; see latestOnMentionClick above.
    val parsed = remember(
        markdown,
        markwon,
        normalizedSelfMentionLabels,
        normalizedMentionLabels,
        selfMentionBackgroundColor,
        selfMentionTextColor,
        linkColor,
    ) {
        val spanned = markwon.toMarkdown(markdown)
        // Line breaks are trimmed before mentions are found, so mention offsets refer to the final
        // text that the view shows.
        highlightMentions(
            text = trimTrailingLineBreaks(spanned),
            mentionColor = ChatMentionTextColor.toArgb(),
            selfMentionLabels = normalizedSelfMentionLabels,
            mentionLabels = normalizedMentionLabels,
            selfMentionTextColor = selfMentionTextColor.toArgb(),
            selfMentionBackgroundColor = selfMentionBackgroundColor.toArgb(),
            mentionChipHorizontalPaddingPx = context.dpToPx(6f),
            mentionChipVerticalPaddingPx = context.dpToPx(2f),
            mentionChipCornerRadiusPx = context.dpToPx(8f),
            onMentionClick = { rawMention ->
                latestOnMentionClick.value?.invoke(rawMention)
            },
        )
    }
    // Priority: an explicit color argument, then the style's color, then the design's primary text
    // color.
    val resolvedColor = when {
        color != Color.Unspecified -> color
        style.color != Color.Unspecified -> style.color
        else -> UniClawDesignSpec.Colors.textPrimary
    }
    // The factory runs once per view and sets defaults. The update block runs on each
    // recomposition and reapplies text, colors, size, typeface, line spacing, alignment and the
    // long-press listener from current values.
    AndroidView(
        factory = {
            AppCompatTextView(context).apply {
                setTextIsSelectable(selectable)
                setLinksClickable(true)
                isClickable = true
                // The table-aware wrapper lets link and clickable spans receive taps, including
                // mention spans, while the Markwon table plugin's rendering is in use.
                movementMethod = TableAwareMovementMethod.wrap(
                    LinkMovementMethod.getInstance(),
                )
                setLineSpacing(0f, 1f)
                // Without font padding, the first and last lines sit flush with the view bounds,
                // which keeps table cells and bubbles tight.
                setIncludeFontPadding(false)
                textAlignment = alignment.toTextAlignment()
                // A transparent highlight hides the colored flash that LinkMovementMethod would
                // show when a link or mention is pressed.
                highlightColor = Color.Transparent.toArgb()
                gravity = alignment.toGravity()
            }
        },
        modifier = modifier,
        update = { textView ->
            markwon.setParsedMarkdown(textView, parsed.asSpanned())
            textView.setTextIsSelectable(selectable)
            textView.setTextColor(resolvedColor.toArgb())
            textView.setLinkTextColor(linkColor.toArgb())
            textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, style.fontSize.resolveTextSize())
            textView.typeface = style.fontWeight.resolveTypeface()
            textView.setLineSpacing(0f, style.resolveLineSpacingMultiplier())
            textView.gravity = alignment.toGravity()
            textView.textAlignment = alignment.toTextAlignment()
            if (onLongPress != null) {
                textView.isLongClickable = true
                textView.setOnLongClickListener {
                    onLongPress.invoke()
                    true
                }
            } else {
                // The listener is cleared and long clicks are disabled, so a previous callback
                // does not survive once onLongPress becomes null.
                textView.setOnLongClickListener(null)
                textView.isLongClickable = false
            }
        },
    )
}

/**
 * Draws one parsed table: a header row and then the body rows, inside a rounded, bordered box that
 * scrolls sideways when the columns together are wider than the screen.
 */
@Composable
internal fun MarkdownTableView(
    table: MarkdownTable,
    style: TextStyle,
    color: Color,
    linkColor: Color,
    selfMentionLabels: Set<String>,
    mentionLabels: Set<String>,
    selfMentionBackgroundColor: Color,
    selfMentionTextColor: Color,
    selectable: Boolean,
    onLongPress: (() -> Unit)?,
    onMentionClick: ((String) -> Unit)?,
) {
    val scrollState = rememberScrollState()
    // Widths are computed once per table from all of its cells, so the header and every body row
    // share the same column grid.
    val columnWidths = remember(table) { table.tableColumnWidths() }
    val headerStyle = style.tableCellTextStyle(FontWeight.W700)
    val cellStyle = style.tableCellTextStyle(FontWeight.W400)
    // Clip and border come before horizontalScroll, so the rounded frame stays fixed while the
    // rows scroll inside it.
    Box(
        modifier = Modifier
            .clip(MarkdownTableShape)
            .border(0.5.dp, MarkdownTableBorderColor, MarkdownTableShape)
            .horizontalScroll(scrollState),
        contentAlignment = Alignment.TopStart,
    ) {
        Column {
            MarkdownTableRowView(
                cells = table.headers,
                columnCount = table.columnCount,
                columnWidths = columnWidths,
                background = MarkdownTableHeaderBackground,
                style = headerStyle,
                color = color,
                linkColor = linkColor,
                selfMentionLabels = selfMentionLabels,
                mentionLabels = mentionLabels,
                selfMentionBackgroundColor = selfMentionBackgroundColor,
                selfMentionTextColor = selfMentionTextColor,
                selectable = selectable,
                onLongPress = onLongPress,
                onMentionClick = onMentionClick,
            )
            // rowIndex starts at 0, so the first body row uses MarkdownTableOddBackground, the
            // second MarkdownTableEvenBackground, and so on.
            table.rows.forEachIndexed { rowIndex, row ->
                MarkdownTableRowView(
                    cells = row,
                    columnCount = table.columnCount,
                    columnWidths = columnWidths,
                    background = if (rowIndex % 2 == 0) {
                        MarkdownTableOddBackground
                    } else {
                        MarkdownTableEvenBackground
                    },
                    style = cellStyle,
                    color = color,
                    linkColor = linkColor,
                    selfMentionLabels = selfMentionLabels,
                    mentionLabels = mentionLabels,
                    selfMentionBackgroundColor = selfMentionBackgroundColor,
                    selfMentionTextColor = selfMentionTextColor,
                    selectable = selectable,
                    onLongPress = onLongPress,
                    onMentionClick = onMentionClick,
                )
            }
        }
    }
}

/**
 * One table row. Its background, column dividers and bottom line are painted behind the cells, and
 * exactly columnCount cells are laid out at the shared widths.
 */
@Composable
internal fun MarkdownTableRowView(
    cells: List<MarkdownTableCell>,
    columnCount: Int,
    columnWidths: List<Dp>,
    background: Color,
    style: TextStyle,
    color: Color,
    linkColor: Color,
    selfMentionLabels: Set<String>,
    mentionLabels: Set<String>,
    selfMentionBackgroundColor: Color,
    selfMentionTextColor: Color,
    selectable: Boolean,
    onLongPress: (() -> Unit)?,
    onMentionClick: ((String) -> Unit)?,
) {
    Row(
        modifier = Modifier.drawBehind {
            // The fill is painted first, so the divider lines drawn after it stay visible on top.
            drawRect(color = background)
            val borderWidthPx = 0.5.dp.toPx()
            val centerOffset = borderWidthPx / 2f
            // A table with n columns has n-1 inner dividers; coerceAtLeast keeps the count at zero
            // for a columnCount of 0.
            val dividerCount = (columnCount - 1).coerceAtLeast(0)
            var x = 0f
            // x holds the summed width of the columns so far, so each divider lands on the right
            // edge of column index. With widths 64, 116 and 80 dp, lines are drawn at 64dp and
            // 180dp.
            repeat(dividerCount) { index ->
                x += columnWidths.getOrElse(index) { MarkdownTableFallbackColumnWidth }.toPx()
                drawLine(
                    color = MarkdownTableBorderColor,
                    start = Offset(x, 0f),
                    end = Offset(x, size.height),
                    strokeWidth = borderWidthPx,
                )
            }
            // The bottom line is raised by half its stroke width so that it is not half cut off at
            // the row's lower edge.
            drawLine(
                color = MarkdownTableBorderColor,
                start = Offset(0f, size.height - centerOffset),
                end = Offset(size.width, size.height - centerOffset),
                strokeWidth = borderWidthPx,
            )
        },
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Rows with fewer cells than columnCount are padded with empty start-aligned cells, which
        // keeps the grid rectangular.
        repeat(columnCount) { index ->
            val cell = cells.getOrElse(index) { MarkdownTableCell("", MarkdownTableAlignment.Start) }
            MarkdownTableCellView(
                cell = cell,
                width = columnWidths.getOrElse(index) { MarkdownTableFallbackColumnWidth },
                style = style,
                color = color,
                linkColor = linkColor,
                selfMentionLabels = selfMentionLabels,
                mentionLabels = mentionLabels,
                selfMentionBackgroundColor = selfMentionBackgroundColor,
                selfMentionTextColor = selfMentionTextColor,
                selectable = selectable,
                onLongPress = onLongPress,
                onMentionClick = onMentionClick,
            )
        }
    }
}

/**
 * One table cell: a box of fixed width and at least 50dp in height, with the cell text rendered by
 * MarkdownMessageTextContent using the cell's alignment.
 */
@Composable
internal fun MarkdownTableCellView(
    cell: MarkdownTableCell,
    width: Dp,
    style: TextStyle,
    color: Color,
    linkColor: Color,
    selfMentionLabels: Set<String>,
    mentionLabels: Set<String>,
    selfMentionBackgroundColor: Color,
    selfMentionTextColor: Color,
    selectable: Boolean,
    onLongPress: (() -> Unit)?,
    onMentionClick: ((String) -> Unit)?,
) {
    Box(
        modifier = Modifier
            .width(width)
            .defaultMinSize(minHeight = 50.dp)
            .padding(
                horizontal = MarkdownTableCellHorizontalPadding,
                vertical = MarkdownTableCellVerticalPadding,
            ),
        contentAlignment = cell.alignment.toBoxAlignment(),
    ) {
        // The text view is given the inner width explicitly. At the minimum column width of 64dp,
        // the text gets 64 - 10 - 10 = 44dp.
        MarkdownMessageTextContent(
            markdown = cell.text,
            modifier = Modifier.width(width - MarkdownTableCellHorizontalPadding - MarkdownTableCellHorizontalPadding),
            style = style,
            color = color,
            linkColor = linkColor,
            selfMentionLabels = selfMentionLabels,
            mentionLabels = mentionLabels,
            selfMentionBackgroundColor = selfMentionBackgroundColor,
            selfMentionTextColor = selfMentionTextColor,
            selectable = selectable,
            onLongPress = onLongPress,
            onMentionClick = onMentionClick,
            alignment = cell.alignment,
        )
    }
}

/**
 * Estimates one width per column from the widest cell in that column, header included. Each width
 * is 8dp per display unit plus 32dp, clamped to 64–220dp. For example, "Name" is 4 units → 64dp,
 * and "Hello world" is 10.5 units → 116dp. A column reaches the 220dp cap at 23.5 units.
 */
internal fun MarkdownTable.tableColumnWidths(): List<Dp> {
    // The local rows shadows the property so that the header cells take part in the maximum too.
    val rows = listOf(headers) + rows
    return (0 until columnCount).map { columnIndex ->
        val contentWeight = rows.maxOfOrNull { row ->
            row.getOrNull(columnIndex)?.text?.markdownDisplayWidthUnits() ?: 0f
        } ?: 0f
        (contentWeight * 8f + 32f).dp.coerceIn(
            minimumValue = MarkdownTableMinColumnWidth,
            maximumValue = MarkdownTableMaxColumnWidth,
        )
    }
}

/**
 * Rough visual width of a cell's markdown. Image and link syntax is reduced to its label, and the
 * emphasis and code markers `, *, _ and ~ are dropped. Each remaining character is then weighted,
 * so that "**bold**" counts as 4 units.
 */
internal fun String.markdownDisplayWidthUnits(): Float {
    // Images are replaced before links. Otherwise the link pattern would match the bracket part of
    // an image and leave the leading '!' in the text.
    val plainText = replace(Regex("""!\[([^\]]*)]\([^)]+\)"""), "$1")
        .replace(Regex("""\[([^\]]+)]\([^)]+\)"""), "$1")
        .replace(Regex("""[`*_~]+"""), "")
        .trim()
    // An empty or markup-only cell still counts as 4 units, which the clamp turns into the minimum
    // width.
    if (plainText.isEmpty()) return 4f
    return plainText.sumOf { char ->
        when {
            char.isWhitespace() -> 0.5
            // Characters in these three code-point ranges are weighted as two letter widths each.
            char in '\u4e00'..'\u9fff' ||
                char in '\u3040'..'\u30ff' ||
                char in '\uac00'..'\ud7af' -> 2.0
            // Any other character above code 255 gets a weight of 1.7. Letters and digits of
            // Latin-1 count 1, and the remaining punctuation and symbols count 0.75.
            char.code > 255 -> 1.7
            char.isLetterOrDigit() -> 1.0
            else -> 0.75
        }
    }.toFloat()
}

/**
 * Table cells get a fixed size and line height no matter what the message style says, keeping the
 * other properties of the style. Only the weight differs between header and body cells.
 */
internal fun TextStyle.tableCellTextStyle(weight: FontWeight): TextStyle =
    copy(
        fontSize = 14.dpText,
        fontWeight = weight,
        lineHeight = 20.dpText,
    )

/**
 * Splits the text into an ordered list of text blocks and table blocks. Lines inside a fenced code
 * block always stay in the text, so a pipe table shown as code is not turned into a grid.
 */
internal fun String.toMarkdownRenderBlocks(): List<MarkdownRenderBlock> {
    // Empty input still yields one text block, so callers always get at least one block.
    if (isEmpty()) return listOf(MarkdownTextBlock(this))
    val lines = split('\n')
    val blocks = mutableListOf<MarkdownRenderBlock>()
    val pendingTextLines = mutableListOf<String>()
    var activeFence: Char? = null
    var index = 0

    // Joins the buffered lines and trims line breaks at both ends. The result is kept only if it
    // holds something besides whitespace, so blank lines around a table produce no empty block.
    fun flushPendingText() {
        pendingTextLines.joinToString("\n").trim('\n').takeIf { it.isNotBlank() }?.let {
            blocks.add(MarkdownTextBlock(it))
        }
        pendingTextLines.clear()
    }

    while (index < lines.size) {
        val line = lines[index]
        // A fence line is kept as text and toggles the fence state, but the fence is never handed
        // to the table parser.
        val fence = markdownFenceMarker(line)
        if (fence != null) {
            pendingTextLines.add(line)
            // Only the same marker character closes a fence; a ~~~ line inside a ``` block is
            // treated as content.
            activeFence = when {
                activeFence == null -> fence
                activeFence == fence -> null
                else -> activeFence
            }
            index += 1
            continue
        }
        // While a fence is open, every line goes to the text buffer unparsed.
        if (activeFence != null) {
            pendingTextLines.add(line)
            index += 1
            continue
        }
        // A table can start at any unfenced line. The buffered text is flushed first, so the
        // blocks keep their order in the source.
        val parsedTable = parseMarkdownTableAt(lines, index)
        if (parsedTable != null) {
            flushPendingText()
            blocks.add(MarkdownTableBlock(parsedTable.table))
            index = parsedTable.nextIndex
            continue
        }
        pendingTextLines.add(line)
        index += 1
    }
    flushPendingText()
    // If all text was blank and no table was found, the original string is returned as a single
    // block.
    return blocks.ifEmpty { listOf(MarkdownTextBlock(this)) }
}

/**
 * Tries to read a table that starts at startIndex. It needs a header row with an unescaped pipe,
 * then a separator row of alignment cells, each row with at least two cells. It returns the table
 * plus the index of the first line after it, or null if no table starts there.
 */
internal fun parseMarkdownTableAt(
    lines: List<String>,
    startIndex: Int,
): ParsedMarkdownTable? {
    // Both the header line and the separator line must exist.
    if (startIndex + 1 >= lines.size) return null
    val headerLine = lines[startIndex]
    val separatorLine = lines[startIndex + 1]
    if (!headerLine.looksLikeMarkdownTableRow()) return null
    if (!separatorLine.looksLikeMarkdownTableSeparator()) return null
    val headerCells = splitMarkdownTableRow(headerLine)
    val separatorCells = splitMarkdownTableRow(separatorLine)
    // A single-column table is rejected, so that a lone line with a pipe and dashes is not
    // mistaken for a table.
    if (headerCells.size < 2 || separatorCells.size < 2) return null
    // The return inside map exits parseMarkdownTableAt itself, so a single bad separator cell
    // rejects the whole table.
    val alignments = separatorCells.map { separatorCell ->
        parseMarkdownTableAlignment(separatorCell) ?: return null
    }
    var rowIndex = startIndex + 2
    // The column count starts at the wider of the header and the separator row and grows with any
    // body row that has more cells.
    var columnCount = maxOf(headerCells.size, alignments.size)
    val bodyRows = mutableListOf<List<MarkdownTableCell>>()
    // Body rows continue until a line without an unescaped pipe, a blank line, or the end of the
    // text.
    while (rowIndex < lines.size && lines[rowIndex].looksLikeMarkdownTableRow()) {
        val rowCells = splitMarkdownTableRow(lines[rowIndex])
        if (rowCells.isEmpty()) break
        columnCount = maxOf(columnCount, rowCells.size)
        bodyRows.add(buildMarkdownTableCells(rowCells, alignments, columnCount))
        rowIndex += 1
    }
    // nextIndex lets the block splitter jump past every line that the table used.
    return ParsedMarkdownTable(
        table = MarkdownTable(
            headers = buildMarkdownTableCells(headerCells, alignments, columnCount),
            rows = bodyRows,
            columnCount = columnCount,
        ),
        nextIndex = rowIndex,
    )
}

/**
 * Builds exactly columnCount cells. Missing texts become empty strings, and missing alignments
 * become Start.
 */
internal fun buildMarkdownTableCells(
    texts: List<String>,
    alignments: List<MarkdownTableAlignment>,
    columnCount: Int,
): List<MarkdownTableCell> =
    (0 until columnCount).map { index ->
        MarkdownTableCell(
            text = texts.getOrElse(index) { "" },
            alignment = alignments.getOrElse(index) { MarkdownTableAlignment.Start },
        )
    }

/**
 * Leading whitespace is allowed. Three or more backticks or tildes give the marker character; any
 * other line gives null.
 */
internal fun markdownFenceMarker(line: String): Char? {
    val trimmed = line.trimStart()
    return when {
        trimmed.startsWith("```") -> '`'
        trimmed.startsWith("~~~") -> '~'
        else -> null
    }
}

/**
 * Deliberately loose: any non-blank line with at least one unescaped pipe, such as "a | b", counts
 * as a possible row.
 */
internal fun String.looksLikeMarkdownTableRow(): Boolean =
    isNotBlank() && hasUnescapedPipe()

/**
 * True only if the line splits into two or more cells and every cell is a valid alignment spec.
 */
internal fun String.looksLikeMarkdownTableSeparator(): Boolean {
    if (!looksLikeMarkdownTableRow()) return false
    val cells = splitMarkdownTableRow(this)
    if (cells.size < 2) return false
    return cells.all { parseMarkdownTableAlignment(it) != null }
}

/**
 * A spec needs at least three dashes with optional colons. ":---:" gives Center, "---:" gives End,
 * and ":---" or "---" gives Start. "--" or text gives null.
 */
internal fun parseMarkdownTableAlignment(value: String): MarkdownTableAlignment? {
    val trimmed = value.trim()
    if (!trimmed.matches(Regex(""":?-{3,}:?"""))) return null
    return when {
        trimmed.startsWith(":") && trimmed.endsWith(":") -> MarkdownTableAlignment.Center
        trimmed.endsWith(":") -> MarkdownTableAlignment.End
        else -> MarkdownTableAlignment.Start
    }
}

/**
 * Splits a row into trimmed cells. One leading pipe and one trailing unescaped pipe are removed
 * first, so "| a | b\|c |" yields "a" and "b|c".
 */
internal fun splitMarkdownTableRow(row: String): List<String> {
    val content = row.trim()
        .removeLeadingUnescapedPipe()
        .removeTrailingUnescapedPipe()
    val cells = mutableListOf<String>()
    val current = StringBuilder()
    var index = 0
    while (index < content.length) {
        val char = content[index]
        // A backslash followed by a pipe becomes a literal pipe in the cell, and both characters
        // are consumed.
        if (char == '\\' && index + 1 < content.length && content[index + 1] == '|') {
            current.append('|')
            index += 2
            continue
        }
        // Only pipes with an even number of backslashes before them separate cells.
        if (char == '|' && !content.isEscapedAt(index)) {
            cells.add(current.toString().trim())
            current.clear()
            index += 1
            continue
        }
        current.append(char)
        index += 1
    }
    // The last cell is always added, so a row always yields at least one cell, even when the
    // content is empty.
    cells.add(current.toString().trim())
    return cells
}

internal fun String.removeLeadingUnescapedPipe(): String =
    if (startsWith("|")) substring(1) else this

/**
 * A trailing pipe preceded by an odd number of backslashes is content, so "a \|" stays unchanged.
 */
internal fun String.removeTrailingUnescapedPipe(): String {
    val lastIndex = lastIndex
    return if (lastIndex >= 0 && this[lastIndex] == '|' && !isEscapedAt(lastIndex)) {
        substring(0, lastIndex)
    } else {
        this
    }
}

/**
 * True when at least one pipe in the string is not escaped.
 */
internal fun String.hasUnescapedPipe(): Boolean =
    indices.any { index -> this[index] == '|' && !isEscapedAt(index) }

/**
 * Counts the backslashes directly before index. For "\|" the count is 1 (escaped); for "\\|" it is
 * 2, so the pipe is a real separator.
 */
internal fun String.isEscapedAt(index: Int): Boolean {
    var slashCount = 0
    var cursor = index - 1
    while (cursor >= 0 && this[cursor] == '\\') {
        slashCount += 1
        cursor -= 1
    }
    return slashCount % 2 == 1
}

/**
 * The text view's gravity is centered vertically for every alignment, so short cell text sits in
 * the middle of a tall row.
 */
internal fun MarkdownTableAlignment.toGravity(): Int = when (this) {
    MarkdownTableAlignment.Start -> Gravity.START or Gravity.CENTER_VERTICAL
    MarkdownTableAlignment.Center -> Gravity.CENTER
    MarkdownTableAlignment.End -> Gravity.END or Gravity.CENTER_VERTICAL
}

/**
 * Start and End follow the view's layout direction, so they flip in right-to-left layouts.
 */
internal fun MarkdownTableAlignment.toTextAlignment(): Int = when (this) {
    MarkdownTableAlignment.Start -> View.TEXT_ALIGNMENT_VIEW_START
    MarkdownTableAlignment.Center -> View.TEXT_ALIGNMENT_CENTER
    MarkdownTableAlignment.End -> View.TEXT_ALIGNMENT_VIEW_END
}

/**
 * Places the text view inside its cell box, matching the gravity used within the view.
 */
internal fun MarkdownTableAlignment.toBoxAlignment(): Alignment = when (this) {
    MarkdownTableAlignment.Start -> Alignment.CenterStart
    MarkdownTableAlignment.Center -> Alignment.Center
    MarkdownTableAlignment.End -> Alignment.CenterEnd
}

/**
 * Builds the message renderer with HTML, web-URL autolinking, tables, soft breaks as new lines and
 * strikethrough. One inline plugin adjusts fence indentation, the link resolver, theme values,
 * span factories and the block spacing of the visitor.
 */
internal fun buildMessageMarkwon(
    context: Context,
    linkColor: Int,
): Markwon = Markwon.builder(context)
    .usePlugin(HtmlPlugin.create())
    .usePlugin(LinkifyPlugin.create(Linkify.WEB_URLS, true))
    .usePlugin(TablePlugin.create(context.buildMessageTableTheme()))
    .usePlugin(SoftBreakAddsNewLinePlugin.create())
    .usePlugin(StrikethroughPlugin.create())
    .usePlugin(object : AbstractMarkwonPlugin() {
        override fun processMarkdown(markdown: String): String =
            // 去掉 ``` 围栏行首的缩进，使其仍按 fenced code 解析。
            markdown.replace(Regex("(?m)^\\s+(```)"), "```")

        // Link taps go through ChatLinkResolver instead of Markwon's default resolver.
        override fun configureConfiguration(builder: MarkwonConfiguration.Builder) {
            builder.linkResolver(ChatLinkResolver)
        }

        // Heading and thematic-break decoration heights are zero, and all six heading levels share
        // one 1.125 size multiplier, so headings are only slightly larger than body text.
        override fun configureTheme(builder: MarkwonTheme.Builder) {
            builder.headingBreakHeight(0)
                .thematicBreakHeight(0)
                .headingTextSizeMultipliers(
                    floatArrayOf(1.125f, 1.125f, 1.125f, 1.125f, 1.125f, 1.125f),
                )
                .linkColor(linkColor)
                .isLinkUnderlined(true)
        }

        // Inline code and list items use custom span factories. The bullet arguments are converted
        // from dp to pixels for the current screen.
        override fun configureSpansFactory(builder: MarkwonSpansFactory.Builder) {
            builder.setFactory(
                Code::class.java,
                InlineCodeHighlightSpanFactory(ChatInlineCodeTextColor.toArgb()),
            )
            // The third size is kept at 1px or more, because rounding half a dp can give 0 on
            // low-density screens.
            builder.setFactory(
                ListItem::class.java,
                ListItemSpanFactoryWithCustomBulletSize(
                    context.dpToPx(8f),
                    context.dpToPx(4f),
                    context.dpToPx(0.5f).coerceAtLeast(1),
                ),
            )
        }

        // 块级节点之间只保留单个换行，使消息排版更紧凑。
        override fun configureVisitor(builder: MarkwonVisitor.Builder) {
            // The heading level is stored in the render props after the children are visited and
            // before the spans are set. The heading span factory reads the level at that point.
            builder.on(Heading::class.java) { visitor, heading ->
                visitor.ensureNewLine()
                val start = visitor.length()
                visitor.visitChildren(heading)
                CoreProps.HEADING_LEVEL.set(visitor.renderProps(), heading.level)
                visitor.setSpansForNodeOptional(heading, start)
                if (visitor.hasNext(heading)) {
                    visitor.ensureNewLine()
                }
            }
            // Inline code appends its literal text with no extra characters around it, so the code
            // span covers exactly the code text.
            builder.on(Code::class.java) { visitor, code ->
                val start = visitor.length()
                visitor.builder().append(code.literal)
                visitor.setSpansForNodeOptional(code, start)
            }
            // Paragraphs add a line break only when another node follows, so the last paragraph
            // ends without a trailing newline.
            builder.on(Paragraph::class.java) { visitor, paragraph ->
                val start = visitor.length()
                visitor.visitChildren(paragraph)
                visitor.setSpansForNodeOptional(paragraph, start)
                if (visitor.hasNext(paragraph)) {
                    visitor.ensureNewLine()
                }
            }
            builder.on(ThematicBreak::class.java) { visitor, thematicBreak ->
                visitor.ensureNewLine()
                val start = visitor.length()
                // A non-breaking space gives the thematic-break span one character to cover.
                visitor.builder().append('\u00a0')
                visitor.setSpansForNodeOptional(thematicBreak, start)
                if (visitor.hasNext(thematicBreak)) {
                    visitor.ensureNewLine()
                }
            }
            // Lists are surrounded by single line breaks only, without the blank line between
            // blocks.
            builder.on(BulletList::class.java) { visitor, bulletList ->
                visitor.ensureNewLine()
                visitor.visitChildren(bulletList)
                if (visitor.hasNext(bulletList)) {
                    visitor.ensureNewLine()
                }
            }
            builder.on(OrderedList::class.java) { visitor, orderedList ->
                visitor.ensureNewLine()
                visitor.visitChildren(orderedList)
                if (visitor.hasNext(orderedList)) {
                    visitor.ensureNewLine()
                }
            }
        }
    })
    .build()

/**
 * Theme for Markwon's own table rendering. It uses the same ARGB values as the border, header and
 * even-row constants at the top of the file, with transparent odd rows.
 */
internal fun Context.buildMessageTableTheme(): TableTheme = TableTheme.emptyBuilder()
    .tableCellPadding(dpToPx(10f))
    .tableBorderWidth(dpToPx(0.5f).coerceAtLeast(1))
    .tableBorderColor(0xFFE1E4EA.toInt())
    .tableHeaderRowBackgroundColor(0xFFF6F8FB.toInt())
    .tableOddRowBackgroundColor(Color.Transparent.toArgb())
    .tableEvenRowBackgroundColor(0xFFF9FAFC.toInt())
    .build()

internal fun String.toUriWithDefaultScheme(): Uri {
    val parsed = Uri.parse(this)
    val scheme = parsed.scheme?.takeIf { it.isNotBlank() }
    return if (scheme != null) parsed else Uri.parse("https://" + removePrefix("//"))
}

/**
 * Makes every line-break form a single '\n', then decodes literal backslash escapes when the text
 * has no real breaks.
 */
internal fun normalizeChatLineBreaks(text: String): String =
    if (text.isEmpty()) {
        text
    } else {
        // "\r\n" is replaced before a lone '\r', so a Windows break becomes one newline, not two.
        text
            .replace("\r\n", "\n")
            .replace('\r', '\n')
            .replace('\u2028', '\n')
            .replace('\u2029', '\n')
            .decodeEscapedLineBreaksIfNeeded()
    }

/**
 * Rounds to the nearest pixel: 8dp at density 2.625 gives 21.0 + 0.5 → 21, and 0.5dp at density
 * 0.75 gives 0.875 → 0.
 */
internal fun Context.dpToPx(dp: Float): Int =
    (dp * resources.displayMetrics.density + 0.5f).toInt()

/**
 * Literal "\n" or "\r" sequences are turned into real line breaks, but only when the text has no
 * real line breaks at all. The text must also not look like a single Windows path.
 */
internal fun String.decodeEscapedLineBreaksIfNeeded(): String {
    if (isEmpty()) return this
    if (contains('\n') || contains('\r')) return this
    if (!contains("\\n") && !contains("\\r")) return this
    // Without this check "C:\new" would be split into "C:" and "ew"; it is returned unchanged.
    if (looksLikeSingleWindowsPath(this)) return this
    return replace("\\r\\n", "\n")
        .replace("\\n", "\n")
        .replace("\\r", "\n")
}

/**
 * True for a whitespace-free string of 4 or more characters that starts with a letter, a colon and
 * a backslash.
 */
internal fun looksLikeSingleWindowsPath(text: String): Boolean {
    val trimmed = text.trim()
    return trimmed.length >= 4 &&
        trimmed[0].isLetter() &&
        trimmed[1] == ':' &&
        trimmed[2] == '\\' &&
        trimmed.none(Char::isWhitespace)
}

internal fun highlightMentions(
    text: CharSequence,
    mentionColor: Int,
    selfMentionLabels: Set<String>,
    mentionLabels: Set<String>,
    selfMentionTextColor: Int,
    selfMentionBackgroundColor: Int,
    mentionChipHorizontalPaddingPx: Int,
    mentionChipVerticalPaddingPx: Int,
    mentionChipCornerRadiusPx: Int,
    onMentionClick: ((String) -> Unit)? = null,
): CharSequence {
    val value = text.toString()
    // The builder copies the text and its spans, so the input sequence is left unchanged.
    val builder = SpannableStringBuilder(text)
    val knownMentionLabels = buildKnownMentionLabels(selfMentionLabels, mentionLabels)
    findMentionRanges(value, knownMentionLabels).forEach { range ->
        val rawMention = value.substring(range.start, range.end)
        val label = normalizeMentionLabel(rawMention).orEmpty()
        // selfMentionLabels must already be normalized here, since the label is compared after
        // trimming, stripping '@' and lowercasing.
        val isCurrentMember = label.isNotBlank() && (
            label in selfMentionLabels ||
                isSelfAliasMentionLabel(label) ||
                isEveryoneMentionLabel(label)
            )
        if (isCurrentMember) {
            builder.setSpan(
                MentionChipSpan(
                    textColor = selfMentionTextColor,
                    backgroundColor = selfMentionBackgroundColor,
                    horizontalPaddingPx = mentionChipHorizontalPaddingPx,
                    verticalPaddingPx = mentionChipVerticalPaddingPx,
                    cornerRadiusPx = mentionChipCornerRadiusPx,
                ),
                range.start,
                range.end,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE,
            )
        } else {
            builder.setSpan(
                ForegroundColorSpan(mentionColor),
                range.start,
                range.end,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE,
            )
        }
        // The clickable span uses the same color as the style chosen above, so tapping does not
        // change how the mention looks.
        if (onMentionClick != null) {
            builder.setSpan(
                MentionClickableSpan(
                    mentionRaw = rawMention,
                    mentionColor = if (isCurrentMember) selfMentionTextColor else mentionColor,
                    onMentionClick = onMentionClick,
                ),
                range.start,
                range.end,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE,
            )
        }
    }
    return builder
}

/**
 * Merges the caller's labels with the fixed self and everyone aliases. '@' prefixes are stripped,
 * case-insensitive duplicates collapse to one, and the longest labels come first.
 */
internal fun buildKnownMentionLabels(
    selfMentionLabels: Set<String>,
    mentionLabels: Set<String>,
): List<String> {
    val labels = buildSet {
        addAll(selfMentionLabels)
        addAll(mentionLabels)
        addAll(setOf("所有人", "all", "everyone", "我", "我的", "我自己", "me"))
    }
    // The longest labels are tried first, so with "ann" and "anna" known, "@anna" matches "anna",
    // not the shorter label.
    return labels
        .map { it.trim().removePrefix("@").removePrefix("＠").trim() }
        .filter { it.isNotBlank() }
        .distinctBy { it.lowercase(Locale.ROOT) }
        .sortedByDescending { it.length }
}

/**
 * Scans for '@' or its full-width form and records the span from the '@' to the end of the
 * mention. It tries known labels first and falls back to the text up to the next boundary
 * character.
 */
internal fun findMentionRanges(
    source: String,
    knownLabels: List<String>,
): List<MentionRange> {
    val ranges = mutableListOf<MentionRange>()
    var index = 0
    while (index < source.length) {
        val char = source[index]
        if (char != '@' && char != '＠') {
            index += 1
            continue
        }
        // An "@" inside an e-mail address or a URL path is not a mention.
        if (index > 0 && isMentionPrefixChar(source[index - 1])) {
            index += 1
            continue
        }
        // An '@' at the very end of the text cannot start a mention.
        val contentStart = index + 1
        if (contentStart >= source.length) {
            index += 1
            continue
        }
        // The fallback lets unknown names such as "@someone" be found. Known labels are still
        // needed for labels that contain spaces or boundary characters.
        val end = findKnownMentionEnd(source, contentStart, knownLabels)
            ?: findFallbackMentionEnd(source, contentStart)
        // An '@' followed directly by a boundary gives an empty mention, and the scan moves on by
        // one character.
        if (end <= contentStart) {
            index += 1
            continue
        }
        ranges.add(MentionRange(start = index, end = end))
        // The scan resumes after the mention, so mentions never overlap.
        index = end
    }
    return ranges
}

internal fun findKnownMentionEnd(
    source: String,
    contentStart: Int,
    knownLabels: List<String>,
): Int? {
    knownLabels.forEach { label ->
        val candidateEnd = contentStart + label.length
        if (candidateEnd > source.length) return@forEach
        if (!source.regionMatches(contentStart, label, 0, label.length, ignoreCase = true)) return@forEach
        // A label that is only a prefix of a longer word is rejected: "ann" does not match inside
        // "@anna".
        if (candidateEnd < source.length && !isMentionBoundary(source[candidateEnd])) return@forEach
        return candidateEnd
    }
    return null
}

/**
 * Walks from contentStart to the first boundary character or to the end of the text; it returns
 * contentStart if a boundary comes right away.
 */
internal fun findFallbackMentionEnd(
    source: String,
    contentStart: Int,
): Int {
    var index = contentStart
    while (index < source.length && !isMentionBoundary(source[index])) {
        index += 1
    }
    return index
}

/**
 * Only ASCII letters, digits and the listed symbols count, so an '@' directly after a non-ASCII
 * character can still start a mention.
 */
private fun isMentionPrefixChar(char: Char): Boolean =
    char.code < 128 && (char.isLetterOrDigit() || char in "._%+-/")

/**
 * Whitespace and the listed ASCII and full-width punctuation marks end a mention.
 */
internal fun isMentionBoundary(char: Char): Boolean =
    char.isWhitespace() || char in setOf(
        ',', '，', '.', '。', '!', '！', '?', '？', ':', '：', ';', '；',
    )

/**
 * Trims, removes one '@' or full-width '@', trims again and lowercases with the root locale. A
 * blank result gives null.
 */
internal fun normalizeMentionLabel(raw: String): String? =
    raw.trim()
        .removePrefix("@")
        .removePrefix("＠")
        .trim()
        .lowercase(Locale.ROOT)
        .takeIf { it.isNotBlank() }

/**
 * Matches the fixed everyone-style labels after the same normalization as normalizeMentionLabel.
 */
private fun isEveryoneMentionLabel(normalized: String): Boolean =
    normalized.trim()
        .removePrefix("@")
        .removePrefix("＠")
        .trim()
        .lowercase(Locale.ROOT)
        .let { it == "所有人" || it == "all" || it == "everyone" }

/**
 * Matches the fixed self-alias labels, which are treated as mentions of the current member
 * whatever selfMentionLabels holds.
 */
private fun isSelfAliasMentionLabel(normalized: String): Boolean =
    normalized.trim()
        .removePrefix("@")
        .removePrefix("＠")
        .trim()
        .lowercase(Locale.ROOT)
        .let { it == "我" || it == "我的" || it == "我自己" || it == "me" }

/**
 * Removes only trailing '\n' and '\r' characters. Spaces and other whitespace at the end are kept.
 */
internal fun trimTrailingLineBreaks(text: CharSequence): CharSequence {
    var endExclusive = text.length
    while (endExclusive > 0) {
        val char = text[endExclusive - 1]
        if (char != '\n' && char != '\r') break
        endExclusive -= 1
    }
    // The same instance is returned when nothing was trimmed; otherwise subSequence gives the
    // shortened text.
    return if (endExclusive == text.length) text else text.subSequence(0, endExclusive)
}

/**
 * Text that is already Spanned is passed through; anything else is wrapped in a
 * SpannableStringBuilder.
 */
internal fun CharSequence.asSpanned(): Spanned =
    this as? Spanned ?: SpannableStringBuilder(this)

/**
 * A platform view has only two default faces here: W600 and heavier is bold, and lighter weights
 * or null are regular. For example, W700 table headers are bold and W400 cells are regular.
 */
internal fun FontWeight?.resolveTypeface(): Typeface =
    if ((this?.weight ?: FontWeight.W400.weight) >= FontWeight.W600.weight) {
        Typeface.DEFAULT_BOLD
    } else {
        Typeface.DEFAULT
    }

/**
 * The numeric value is used as an sp size, with 16 used when the size is unspecified.
 */
internal fun TextUnit.resolveTextSize(): Float =
    if (isUnspecified) 16f else value

/**
 * Converts a line height into a spacing multiplier: a font size of 16 with a line height of 24
 * gives 1.5. The result is never below 1, and unspecified or non-positive values give 1.
 */
internal fun TextStyle.resolveLineSpacingMultiplier(): Float {
    val fontSizeValue = fontSize
    val lineHeightValue = lineHeight
    if (fontSizeValue.isUnspecified || lineHeightValue.isUnspecified || fontSizeValue.value <= 0f) {
        return 1f
    }
    return (lineHeightValue.value / fontSizeValue.value).coerceAtLeast(1f)
}
