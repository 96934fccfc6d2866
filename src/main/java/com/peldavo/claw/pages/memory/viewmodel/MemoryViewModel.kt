/*
 * Holds the memory page's state as Compose snapshot state: the active sub-tab, both item lists and
 * two storage counters. Composables reading these recompose when they change. refresh loads
 * everything through MemoryApi inside BaseViewModel.launch and assigns it in onSuccess. Each
 * delete reloads all state after it succeeds.
 */
package com.peldavo.claw.pages.memory.viewmodel

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.peldavo.claw.common.base.BaseViewModel
import com.peldavo.claw.pages.memory.api.MemoryApi
import com.peldavo.claw.pages.memory.model.KnowledgeItem
import com.peldavo.claw.pages.memory.model.LobsterMemory

class MemoryViewModel(
    private val api: MemoryApi = MemoryApi()
) : BaseViewModel() {

    enum class SubTab { MEMORY, KNOWLEDGE }

    /**
     * switchTab only changes this value and triggers no loading.
     */
    var activeTab by mutableStateOf(SubTab.MEMORY)
        private set

    var memories by mutableStateOf<List<LobsterMemory>>(emptyList())
        private set

    var knowledge by mutableStateOf<List<KnowledgeItem>>(emptyList())
        private set

    /**
     * Both counters stay at 0 until a refresh succeeds.
     */
    var storageTotal by mutableStateOf(0L)
        private set
    var storageUsed by mutableStateOf(0L)
        private set

    fun switchTab(tab: SubTab) { activeTab = tab }

    fun refresh() {
        // onSuccess reads results by position, so indexes 0 to 3 must match the listOf order;
        // reordering either side breaks the casts.
        launch(
            block = {
                // Loaded one after another, results kept in this fixed order
                listOf(
                    api.getMemories(),
                    api.getKnowledge(),
                    api.getStorageTotal(),
                    api.getStorageUsed()
                )
            },
            onSuccess = { results ->
                @Suppress("UNCHECKED_CAST")
                memories = results[0] as List<LobsterMemory>
                @Suppress("UNCHECKED_CAST")
                knowledge = results[1] as List<KnowledgeItem>
                storageTotal = results[2] as Long
                storageUsed = results[3] as Long
            }
        )
    }

    /**
     * Passes showLoading = false, while the follow-up refresh uses launch's default setting.
     */
    fun deleteMemory(memoryId: String) {
        launch(
            showLoading = false,
            block = { api.deleteMemory(memoryId) },
            onSuccess = { refresh() }
        )
    }

    /**
     * Follows the same flow as deleteMemory, for knowledge items.
     */
    fun deleteKnowledge(knowledgeId: String) {
        launch(
            showLoading = false,
            block = { api.deleteKnowledge(knowledgeId) },
            onSuccess = { refresh() }
        )
    }
}
