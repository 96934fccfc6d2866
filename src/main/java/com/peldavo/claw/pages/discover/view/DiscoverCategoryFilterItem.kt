/*
 * Shows the category filter row as one lazy list item, passing the selected category and list
 * through unchanged.
 */
package com.peldavo.claw.pages.discover.view

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

@Suppress("FunctionName")
internal class DiscoverCategoryFilterItem(
    private val selectedCategory: String,
    private val discoverCategories: List<String>,
) {
    @Composable
    fun LazyItemScope.Content() {
        DiscoverLanhuCategoryFilterRow(
            selectedCategory = selectedCategory,
            categories = discoverCategories,
            onCategorySelected = { },
        )
    }
}
