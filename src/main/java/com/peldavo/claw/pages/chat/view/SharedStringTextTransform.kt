/*
 * Decodes each text piece for SharedStringMatchTransform, which joins the pieces with no
 * separator.
 */
package com.peldavo.claw.pages.chat.view

/**
 * xlsx 共享字符串文本转换：把匹配结果第 1 组内容解码为字符。
 */
internal object SharedStringTextTransform : Function1<MatchResult, CharSequence> {
    override fun invoke(match: MatchResult): CharSequence = decodeXmlEntities(match.groupValues.getOrElse(1) { "" })
}
