/*
 * Exposes memory and knowledge listing, storage totals and deletions as suspend functions, each
 * passing one FeatureMockRepository call through the inherited call block, so results come
 * straight from that repository. MemoryApi keeps no state of its own, and nothing here requires
 * the calls to run in any particular order.
 */
package com.peldavo.claw.pages.memory.api

import com.peldavo.claw.common.base.BaseApi
import com.peldavo.claw.common.storage.FeatureMockRepository
import com.peldavo.claw.pages.memory.model.KnowledgeItem
import com.peldavo.claw.pages.memory.model.LobsterMemory

class MemoryApi : BaseApi() {

    suspend fun getMemories(): List<LobsterMemory> {
        return call {
            FeatureMockRepository.listMemories()
        }
    }

    suspend fun getKnowledge(): List<KnowledgeItem> {
        return call {
            FeatureMockRepository.listKnowledge()
        }
    }

    /**
     * Total and used storage are fetched by separate calls, so a caller combining them into a
     * usage figure makes two independent reads.
     */
    suspend fun getStorageTotal(): Long {
        return call {
            FeatureMockRepository.storageTotal()
        }
    }

    suspend fun getStorageUsed(): Long {
        return call {
            FeatureMockRepository.storageUsed()
        }
    }

    suspend fun deleteMemory(memoryId: String) {
        call {
            FeatureMockRepository.deleteMemory(memoryId)
        }
    }

    suspend fun deleteKnowledge(knowledgeId: String) {
        call {
            FeatureMockRepository.deleteKnowledge(knowledgeId)
        }
    }
}
