/*
 * Exercises PLYEventStorage with a cap of three events, all instances sharing one parent job so a
 * test can wait for their saves. One test traces the queue through plain adds, a front insert and
 * a removal, then checks that a new instance loads what was saved. The other plants broken JSON
 * under the events key and checks that loading keeps the in-memory queue and still sets
 * eventsLoaded.
 */
package io.fenteno.storage

import android.content.Context
import io.fenteno.TestPorts
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.builtins.serializer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class PLYEventStorageTest {
    private val context: Context = RuntimeEnvironment.getApplication()
    private val job = Job()

    /**
     * Each call makes a new instance over the same preferences, which is how reloading is tested.
     */
    private fun storage() = PLYEventStorage(context, CoroutineScope(job), 3, String.serializer())

    /**
     * Joins the save coroutines launched under job.
     */
    private fun awaitSaves() = runBlocking { job.children.forEach { it.join() } }

    @Before
    fun setUp() {
        // Fresh ports for each test, so no switch flipped by an earlier test carries over.
        TestPorts.install()
    }

    @Test
    fun queueIsBoundedAndSavedForTheNextInstance() = runBlocking {
        val events = storage()
        listOf("a", "b", "c", "d").forEach { events.addEvent(it) }
        // With a cap of 3, the fourth add drops a, the oldest.
        assertEquals(listOf("b", "c", "d"), events.eventsQueue.toList())
        events.addEvent("first", asFirst = true)
        // With the queue full, a front insert still drops the oldest entry, b, not the newest.
        assertEquals(listOf("first", "c", "d"), events.eventsQueue.toList())
        events.removeEvents(setOf("c"))
        // Saves must finish before a new instance reads the preferences.
        awaitSaves()

        val reloaded = storage()
        reloaded.loadEvents()
        assertEquals(listOf("first", "d"), reloaded.eventsQueue.toList())
        assertTrue(reloaded.eventsLoaded)
    }

    @Test
    fun undecodableJsonKeepsTheQueue() = runBlocking {
        val events = storage()
        events.eventsQueue.add("kept")
        // commit writes synchronously, so the broken value is in place before loadEvents runs.
        events.preferences!!.edit().putString(PLYEventStorage.KEY_EVENTS, "{not json").commit()
        events.loadEvents()
        assertEquals(listOf("kept"), events.eventsQueue.toList())
        assertTrue(events.eventsLoaded)
    }
}
