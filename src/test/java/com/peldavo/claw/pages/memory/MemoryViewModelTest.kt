/*
 * Drives MemoryViewModel without the mock backend helpers: L10n is initialised, and each
 * asynchronous step is flushed by idling the Robolectric main looper. After refresh, both lists
 * must be non-empty, the knowledge must include a TEAM item, and storageUsed must equal the sum of
 * knowledge sizes. Deleting one knowledge file and one memory must remove both. It must also lower
 * storageUsed by exactly the file's size, so deleting a memory does not change it.
 */
package com.peldavo.claw.pages.memory

import android.os.Looper
import com.peldavo.claw.common.i18n.L10n
import com.peldavo.claw.pages.memory.model.KnowledgeScope
import com.peldavo.claw.pages.memory.viewmodel.MemoryViewModel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The memory and knowledge lists, deleting from them, and the storage use that follows. */
@RunWith(RobolectricTestRunner::class)
class MemoryViewModelTest {
    /**
     * Runs every task queued on the main looper, so updates posted by the model land before the
     * assertions.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    @Test
    fun listsLoadAndDeletingKnowledgeFreesItsStorage() {
        L10n.init(RuntimeEnvironment.getApplication())
        val model = MemoryViewModel()
        model.refresh()
        idle()
        assertTrue(model.memories.isNotEmpty())
        assertTrue(model.knowledge.any { it.scope == KnowledgeScope.TEAM })
        assertEquals(model.knowledge.sumOf { it.size }, model.storageUsed)
        // The total must leave free space above what is used.
        assertTrue(model.storageTotal > model.storageUsed)

        val file = model.knowledge.first()
        val memory = model.memories.first()
        // Read before deleting. For example, 300 used with a 120-sized file must leave 180.
        val usedBefore = model.storageUsed
        model.deleteKnowledge(file.id)
        model.deleteMemory(memory.id)
        idle()
        assertFalse(model.knowledge.any { it.id == file.id })
        assertFalse(model.memories.any { it.id == memory.id })
        assertEquals(usedBefore - file.size, model.storageUsed)
    }
}
