/*
 * Renders the memory page: two sub-tabs, a storage usage card, and then either the memory list or
 * the knowledge-file list, all read from a MemoryViewModel. MemoryScreen asks the model to refresh
 * when it enters composition. It then reads activeTab, the storage totals and both lists on every
 * recomposition. Tab clicks and delete buttons only call back into the model's switchTab,
 * deleteMemory and deleteKnowledge. The plain helper functions build localized text through L10n,
 * while the composables resolve strings with stringResource.
 */
package com.peldavo.claw.pages.memory.view

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel

import com.peldavo.claw.R
import com.peldavo.claw.common.base.PageWrapper
import com.peldavo.claw.common.i18n.L10n
import com.peldavo.claw.common.ui.GroupStyleTopBarPageLayout
import com.peldavo.claw.common.ui.theme.ClawDesignTokens
import com.peldavo.claw.pages.memory.model.KnowledgeItem
import com.peldavo.claw.pages.memory.model.KnowledgeScope
import com.peldavo.claw.pages.memory.model.LobsterMemory
import com.peldavo.claw.pages.memory.model.MemoryType
import com.peldavo.claw.pages.memory.viewmodel.MemoryViewModel

@Composable
fun MemoryScreen(model: MemoryViewModel = viewModel()) {
    // Keyed on Unit, so refresh runs once each time the screen enters composition rather than on
    // every recomposition; leaving the screen and coming back runs it again.
    LaunchedEffect(Unit) { model.refresh() }
    PageWrapper(model) {
        GroupStyleTopBarPageLayout(
            title = stringResource(R.string.pages_memory_title),
            onBackClick = {},
            backgroundColor = ClawDesignTokens.background,
        ) {
            Column(Modifier.fillMaxSize()) {
                // The tabs only report a click. The highlighted tab and the list shown below both
                // come from model.activeTab, so they cannot disagree.
                SubTabs(tab = model.activeTab, onSwitch = { model.switchTab(it) })
                StorageBar(total = model.storageTotal, used = model.storageUsed)
                when (model.activeTab) {
                    // Each method reference is handed down unchanged, and every list row calls it
                    // with that row's own id.
                    MemoryViewModel.SubTab.MEMORY -> MemoryList(model.memories, onDelete = model::deleteMemory)
                    MemoryViewModel.SubTab.KNOWLEDGE -> KnowledgeList(model.knowledge, onDelete = model::deleteKnowledge)
                }
            }
        }
    }
}

@Composable
private fun SubTabs(tab: MemoryViewModel.SubTab, onSwitch: (MemoryViewModel.SubTab) -> Unit) {
    // Sixteen dp of horizontal padding lines the tabs up with the storage card and the list
    // content padding below them.
    Row(
        Modifier
            .fillMaxWidth()
            .background(Color.Transparent)
            .padding(horizontal = 16.dp),
        horizontalArrangement = Arrangement.spacedBy(18.dp),
        verticalAlignment = Alignment.Top,
    ) {
        MemorySubTab(
            text = stringResource(R.string.pages_memory_tab_memory),
            selected = tab == MemoryViewModel.SubTab.MEMORY,
            onClick = { onSwitch(MemoryViewModel.SubTab.MEMORY) },
        )
        MemorySubTab(
            text = stringResource(R.string.pages_memory_tab_knowledge),
            selected = tab == MemoryViewModel.SubTab.KNOWLEDGE,
            onClick = { onSwitch(MemoryViewModel.SubTab.KNOWLEDGE) },
        )
    }
}

@Composable
private fun MemorySubTab(text: String, selected: Boolean, onClick: () -> Unit) {
    // Padding comes before clickable, so the 10dp vertical band sits outside the touch area. The
    // intrinsic width keeps the tab as wide as its label, which the underline then spans.
    Column(
        modifier = Modifier
            .width(IntrinsicSize.Max)
            .padding(vertical = 10.dp)
            .clickable(onClick = onClick),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // The selected label is near-black and bold. An unselected label uses the secondary color
        // at medium weight.
        Text(
            text = text,
            modifier = Modifier.padding(bottom = 6.dp),
            color = if (selected) Color(0xFF191919) else ClawDesignTokens.textSecondary,
            style = MaterialTheme.typography.bodyMedium,
            fontWeight = if (selected) FontWeight.W700 else FontWeight.W500,
        )
        // Underline indicator, visible only for the selected tab
        Box(
            Modifier
                .fillMaxWidth()
                .height(2.dp)
                .background(if (selected) Color(0xFF191919) else Color.Transparent),
        )
    }
}

@Composable
private fun StorageBar(total: Long, used: Long) {
    // Example: used 700 of total 1000 gives 0.7. A total of zero or less gives 0 and avoids
    // dividing by zero. Used above total clamps to 1, so the fill never exceeds the track, and
    // negative usage clamps to 0.
    val ratio = if (total <= 0) 0f else (used.toFloat() / total.toFloat()).coerceIn(0f, 1f)
    Surface(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp, vertical = 10.dp),
        shape = RoundedCornerShape(14.dp),
        color = ClawDesignTokens.surface,
    ) {
        Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.Top,
            ) {
                Text(stringResource(R.string.pages_memory_storage), color = ClawDesignTokens.textSecondary)
                Text(
                    stringResource(R.string.pages_memory_storage_usage_format, formatBytes(used), formatBytes(total)),
                    color = ClawDesignTokens.textPrimary,
                )
            }
            // Grey rounded track at full width. The inner box fills the fraction ratio of it from
            // the start edge.
            Box(
                Modifier
                    .fillMaxWidth()
                    .height(6.dp)
                    .background(ClawDesignTokens.surfaceSoft, RoundedCornerShape(99.dp)),
            ) {
                // Fill color escalates as usage approaches the limit
                Box(
                    Modifier
                        .fillMaxWidth(ratio)
                        .height(6.dp)
                        .background(
                            when {
                                // The branches are checked from high to low and the first match
                                // wins: 0.8 gives danger, 0.6 and 0.79 give warning, and 0.59
                                // gives success.
                                ratio >= 0.8f -> ClawDesignTokens.danger
                                ratio >= 0.6f -> ClawDesignTokens.warning
                                else -> ClawDesignTokens.success
                            },
                            RoundedCornerShape(99.dp),
                        ),
                )
            }
        }
    }
}

@Composable
private fun MemoryList(items: List<LobsterMemory>, onDelete: (String) -> Unit) {
    // An empty list shows a centered placeholder and returns early, so no LazyColumn is built.
    if (items.isEmpty()) {
        Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            Text(stringResource(R.string.pages_memory_empty_memories), color = ClawDesignTokens.textSecondary)
        }
        return
    }
    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(horizontal = 16.dp, vertical = 6.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        // Keying by id ties each row's composition to its memory rather than to its position, so a
        // deletion does not shift state onto the neighbouring rows.
        items(items, key = { it.id }) { item -> MemoryListItem(item, onDelete) }
    }
}

@Composable
private fun KnowledgeList(items: List<KnowledgeItem>, onDelete: (String) -> Unit) {
    if (items.isEmpty()) {
        Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            // Same early-return pattern as MemoryList, but with the files placeholder text.
            Text(stringResource(R.string.pages_memory_empty_files), color = ClawDesignTokens.textSecondary)
        }
        return
    }
    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(horizontal = 16.dp, vertical = 6.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        // The key is the id, so two entries with the same id cannot appear in one list.
        items(items, key = { it.id }) { item -> KnowledgeListItem(item, onDelete) }
    }
}

/**
 * This is a plain, non-composable function, so it resolves text through L10n instead of
 * stringResource. The when is an expression and must cover every MemoryType, so adding a type
 * means adding a branch here.
 */
private fun formatMemoryType(type: MemoryType): String {
    return when (type) {
        MemoryType.PREFERENCE -> L10n.text(R.string.pages_memory_type_preference)
        MemoryType.FACT -> L10n.text(R.string.pages_memory_type_fact)
        MemoryType.HABIT -> L10n.text(R.string.pages_memory_type_habit)
        MemoryType.OTHER -> L10n.text(R.string.pages_memory_type_other)
    }
}

/**
 * Thresholds step by powers of 1024. Examples: 500 gives the byte format with the Long 500, 1536
 * gives the KB format with 1.5, and 3221225472 gives the GB format with 3.0. Negative values fall
 * into the byte branch. The byte format receives a Long and the others a Double, so their format
 * strings need matching specifiers.
 */
private fun formatBytes(bytes: Long): String {
    if (bytes < 1024) return L10n.text(R.string.pages_memory_size_b_format, bytes)
    if (bytes < 1024 * 1024) return L10n.text(R.string.pages_memory_size_kb_format, bytes / 1024.0)
    if (bytes < 1024 * 1024 * 1024) return L10n.text(R.string.pages_memory_size_mb_format, bytes / (1024.0 * 1024.0))
    return L10n.text(R.string.pages_memory_size_gb_format, bytes / (1024.0 * 1024.0 * 1024.0))
}

@Composable
private fun MemoryListItem(item: LobsterMemory, onDelete: (String) -> Unit) {
    // Rounded card. Its header row holds the type chip, the source and the delete button, with the
    // memory text below.
    Surface(modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(14.dp), color = ClawDesignTokens.surface) {
        Column(Modifier.padding(12.dp)) {
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                // Chip label for the memory type, drawn on a soft rounded background.
                Text(
                    text = formatMemoryType(item.type),
                    modifier = Modifier
                        .background(ClawDesignTokens.surfaceSoft, RoundedCornerShape(8.dp))
                        .padding(horizontal = 8.dp, vertical = 2.dp),
                    color = ClawDesignTokens.textSecondary,
                    style = MaterialTheme.typography.labelSmall,
                )
                // Weight 1f gives the source all the leftover width, which keeps the delete button
                // at the row's end.
                Text(
                    text = item.source,
                    modifier = Modifier.weight(1f).padding(start = 8.dp),
                    color = ClawDesignTokens.textSecondary,
                    style = MaterialTheme.typography.bodySmall,
                )
                // Only the id goes back up. Removing the entry and redrawing the list are left to
                // whatever onDelete does.
                TextButton(onClick = { onDelete(item.id) }, content = ComposableSingletonsMemoryScreen.lambda1)
            }
            // No maxLines is set, so long memory content wraps onto as many lines as it needs.
            Text(item.content, color = ClawDesignTokens.textPrimary, style = MaterialTheme.typography.bodyMedium)
        }
    }
}

@Composable
private fun KnowledgeListItem(item: KnowledgeItem, onDelete: (String) -> Unit) {
    // Resolved before the card is drawn, so the subtitle below can use it. The when must name
    // every KnowledgeScope.
    val scope = when (item.scope) {
        KnowledgeScope.PERSONAL -> stringResource(R.string.pages_memory_scope_personal)
        KnowledgeScope.TEAM -> stringResource(R.string.pages_memory_scope_team)
    }
    Surface(modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(14.dp), color = ClawDesignTokens.surface) {
        Row(Modifier.padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
            // The badge shows the file type, or a generic document label when the type is blank.
            Box(
                Modifier.size(40.dp).background(ClawDesignTokens.surfaceSoft, RoundedCornerShape(10.dp)),
                contentAlignment = Alignment.Center,
            ) {
                // The file type is uppercased before the blank check: "pdf" shows as PDF, while ""
                // or spaces fall back to the short document label. One line keeps it inside the
                // 40dp badge.
                Text(
                    text = item.fileType.uppercase().ifBlank { stringResource(R.string.pages_memory_doc_short) },
                    color = ClawDesignTokens.textSecondary,
                    style = MaterialTheme.typography.labelSmall,
                    maxLines = 1,
                )
            }
            // Weight 1f lets the title column take the space between the badge and the delete
            // button. The title is capped at one line.
            Column(Modifier.weight(1f).padding(start = 10.dp)) {
                Text(item.title, color = ClawDesignTokens.textPrimary, style = MaterialTheme.typography.bodyMedium, maxLines = 1)
                // Joins the scope label with the formatted size. For example, a size of 2048 goes
                // through the KB branch of formatBytes as 2.0.
                Text(
                    text = stringResource(R.string.pages_memory_scope_size_format, scope, formatBytes(item.size)),
                    color = ClawDesignTokens.textSecondary,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            // Like the memory row, this passes only the item's id to onDelete.
            TextButton(onClick = { onDelete(item.id) }, content = ComposableSingletonsMemoryScreen.lambda2)
        }
    }
}
