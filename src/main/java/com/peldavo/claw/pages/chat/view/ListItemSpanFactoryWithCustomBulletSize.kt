/*
 * Span factory for list items that draws bullet items with a SizedBulletListItemSpan using the
 * given pixel sizes, and passes every other item type to Markwon's stock ListItemSpanFactory.
 */
package com.peldavo.claw.pages.chat.view

import io.noties.markwon.MarkwonConfiguration
import io.noties.markwon.RenderProps
import io.noties.markwon.SpanFactory
import io.noties.markwon.core.CoreProps
import io.noties.markwon.core.factory.ListItemSpanFactory

internal class ListItemSpanFactoryWithCustomBulletSize(
    private val filledBulletSizePx: Int,
    private val hollowBulletSizePx: Int,
    private val hollowBulletStrokeWidthPx: Int,
) : SpanFactory {
    /**
     * Created once per factory instance and reused for every non-bullet item.
     */
    private val fallbackFactory = ListItemSpanFactory()

    override fun getSpans(
        configuration: MarkwonConfiguration,
        props: RenderProps,
    ): Any? {
        // require fails if the list item type, or for bullets the nesting level, is missing from
        // the render props.
        return if (CoreProps.LIST_ITEM_TYPE.require(props) == CoreProps.ListItemType.BULLET) {
            SizedBulletListItemSpan(
                theme = configuration.theme(),
                level = CoreProps.BULLET_LIST_ITEM_LEVEL.require(props),
                filledBulletSizePx = filledBulletSizePx,
                hollowBulletSizePx = hollowBulletSizePx,
                hollowBulletStrokeWidthPx = hollowBulletStrokeWidthPx,
            )
        } else {
            fallbackFactory.getSpans(configuration, props)
        }
    }
}
