package com.peldavo.claw.pages.chat.view

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.text.ClickableText
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.peldavo.claw.common.ui.theme.UniClawDesignSpec
import com.peldavo.claw.common.ui.theme.dpText

private val ChatBubbleTextStyle = TextStyle(
  fontSize = 15.sp,
  lineHeight = 22.sp,
)

@Composable
private fun LightweightMarkdownMessageText(
  markdown: String,
  selfMentionLabels: Set<String>,
  mentionLabels: Set<String>,
  onMentionClick: ((String) -> Unit)?,
  modifier: Modifier = Modifier,
) {
  val lines = remember(markdown) {
    // Convert "\r\n" before lone '\r' so each CRLF becomes one newline rather than two. trimEnd
    // drops trailing blank lines, so they add no spacers.
    markdown.replace("\r\n", "\n").replace('\r', '\n').trimEnd().lines()
  }
  val normalizedSelfMentionLabels = remember(selfMentionLabels) {
    // Labels compare as lowercase with one ASCII '@' and then one fullwidth '@' stripped. Labels
    // that end up blank are dropped.
    selfMentionLabels.mapNotNull { label ->
      label.trim().removePrefix("@").removePrefix("\uFF20").lowercase().takeIf { it.isNotBlank() }
    }.toSet()
  }
  val normalizedMentionLabels = remember(mentionLabels) {
    mentionLabels.mapNotNull { label ->
      label.trim().removePrefix("@").removePrefix("\uFF20").lowercase().takeIf { it.isNotBlank() }
    }.toSet()
  }

  Column(
    modifier = modifier,
    verticalArrangement = Arrangement.spacedBy(4.dp),
  ) {
    // Fence state is rebuilt on each composition by walking the lines in order. An unclosed fence
    // renders every later line as code.
    var inFence = false
    lines.forEach { line ->
      val trimmed = line.trim()
      // Fence markers are not rendered; they only switch code mode on and off.
      if (trimmed.startsWith("```") || trimmed.startsWith("~~~")) {
        // Any marker toggles the state, so a "~~~" line also closes a block opened with "```".
        inFence = !inFence
        return@forEach
      }
      // This runs before the fence check in toLightweightMarkdownLine, so blank lines inside code
      // also become spacers.
      if (line.isBlank()) {
        Spacer(Modifier.height(4.dp))
        return@forEach
      }

      val presentation = remember(line, inFence) {
        line.toLightweightMarkdownLine(inFence)
      }
      val textColor = if (presentation.isQuote) {
        UniClawDesignSpec.Colors.textSecondary
      } else {
        UniClawDesignSpec.Colors.textPrimary
      }
      val textStyle = ChatBubbleTextStyle.copy(
        color = textColor,
        fontSize = presentation.fontSize.dpText,
        fontWeight = presentation.fontWeight,
        fontFamily = if (presentation.isCode) FontFamily.Monospace else FontFamily.Default,
        lineHeight = presentation.lineHeight.dpText,
      )
      val annotated = buildLightweightAnnotatedText(
          presentation.text,
          normalizedSelfMentionLabels,
          normalizedMentionLabels,
        )
      if (onMentionClick != null) {
        ClickableText(
          text = annotated,
          style = textStyle,
          onClick = { offset ->
            annotated.getStringAnnotations(tag = "mention", start = offset, end = offset)
              .firstOrNull()
              ?.let { onMentionClick(it.item) }
          },
        )
      } else {
        Text(
          text = annotated,
          color = textColor,
          style = textStyle,
        )
      }
    }
  }
}

private fun String.toLightweightMarkdownLine(inFence: Boolean): LightweightMarkdownLine {
  if (inFence) {
    // Fenced lines keep their leading whitespace so code indentation survives.
    return LightweightMarkdownLine(this, fontSize = 13, lineHeight = 19, isCode = true)
  }
  val trimmedStart = this.trimStart()
  val indent = this.length - trimmedStart.length
  return when {
    trimmedStart.startsWith("### ") -> LightweightMarkdownLine(trimmedStart.removePrefix("### ").trim(), 15, 22, FontWeight.W700)
    trimmedStart.startsWith("## ") -> LightweightMarkdownLine(trimmedStart.removePrefix("## ").trim(), 15, 22, FontWeight.W700)
    trimmedStart.startsWith("# ") -> LightweightMarkdownLine(trimmedStart.removePrefix("# ").trim(), 15, 22, FontWeight.W700)
    trimmedStart.startsWith("> ") -> LightweightMarkdownLine(trimmedStart.removePrefix("> ").trim(), isQuote = true)
    // Nesting is two source spaces per rendered space, capped at four. For example, six leading
    // spaces give three and twelve give four.
    trimmedStart.startsWith("- ") || trimmedStart.startsWith("* ") || trimmedStart.startsWith("+ ") ->
      LightweightMarkdownLine(
        " ".repeat((indent / 2).coerceAtMost(4)) + "\u2022 " + trimmedStart.drop(2).trim(),
      )
    // Numbered items keep their own marker but lose any indentation.
    trimmedStart.matches(Regex("\\d+[.)]\\s+.*")) -> LightweightMarkdownLine(trimmedStart)
    else -> LightweightMarkdownLine(this.trim())
  }
}
