/*
 * Builds one paragraph's plain text by decoding each DOCX_TEXT_REGEX match in the paragraph's
 * first group and concatenating them, then trimming the result.
 */
package com.peldavo.claw.pages.chat.view

/**
 * docx 段落匹配转换：把段落内的文本块合并为一段纯文本，结果为空白时返回 null。
 */
internal object DocxParagraphMatchTransform : Function1<MatchResult, String?> {
    override fun invoke(match: MatchResult): String? {
        val paragraphXml = match.groupValues.getOrElse(1) { "" }
        val text = DOCX_TEXT_REGEX.findAll(paragraphXml)
            .joinToString(separator = "", transform = DocxRunTextTransform)
            .trim()
        // A paragraph whose runs hold only whitespace yields null, not "".
        return text.takeIf(String::isNotBlank)
    }
}
