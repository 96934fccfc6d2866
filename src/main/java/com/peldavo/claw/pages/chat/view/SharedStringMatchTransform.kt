/*
 * Builds one shared-string item's text by decoding and joining every XLSX_INLINE_TEXT_REGEX match
 * in its first group, then trimming.
 */
package com.peldavo.claw.pages.chat.view

/**
 * xlsx 共享字符串项转换：抽取单个共享字符串项里的文本拼接结果。
 */
internal object SharedStringMatchTransform : Function1<MatchResult, String> {
    override fun invoke(match: MatchResult): String {
        val itemXml = match.groupValues.getOrElse(1) { "" }
        // Unlike the docx paragraph path, an empty result stays "" rather than null.
        return XLSX_INLINE_TEXT_REGEX.findAll(itemXml)
            .joinToString(separator = "", transform = SharedStringTextTransform)
            .trim()
    }
}
