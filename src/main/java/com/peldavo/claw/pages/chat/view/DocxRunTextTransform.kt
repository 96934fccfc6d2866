/*
 * Serves DocxParagraphMatchTransform, whose joinToString joins these decoded runs with no
 * separator.
 */
package com.peldavo.claw.pages.chat.view

/**
 * docx 段落内文本块转换：把单个文本块匹配的第 1 组内容做 XML 实体解码。
 */
internal object DocxRunTextTransform : Function1<MatchResult, CharSequence> {
    override fun invoke(match: MatchResult): CharSequence = decodeXmlEntities(match.groupValues.getOrElse(1) { "" })
}
