/*
 * Fits any API that takes a MatchResult-to-CharSequence function, such as a joinToString
 * transform.
 */
package com.peldavo.claw.pages.chat.view

/**
 * docx 文本转换：把匹配结果第 1 组中的 XML 实体解码为正常字符，缺失时按空串处理。
 */
internal object DocxParagraphDecodeTransform : Function1<MatchResult, CharSequence> {
    /**
     * getOrElse covers a pattern with no group 1; a group that exists but took no part already
     * reads as "".
     */
    override fun invoke(match: MatchResult): CharSequence = decodeXmlEntities(match.groupValues.getOrElse(1) { "" })
}
