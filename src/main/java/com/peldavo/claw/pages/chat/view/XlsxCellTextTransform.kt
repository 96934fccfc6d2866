/*
 * A match without group 1 decodes the fallback "", so it never throws for a missing group.
 */
package com.peldavo.claw.pages.chat.view

/**
 * xlsx 单元格文本转换：把匹配结果第 1 组内容提取为 XML 解码后的字符。
 */
internal object XlsxCellTextTransform : Function1<MatchResult, CharSequence> {
    override fun invoke(match: MatchResult): CharSequence = decodeXmlEntities(match.groupValues.getOrElse(1) { "" })
}
