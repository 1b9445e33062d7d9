/*
 * Checks JsonFileStorage over a list of strings. A save is readable by a new instance, and a load
 * started during a save waits and returns the new content rather than the half-written file. A
 * missing, blank or unparsable file loads as null. Each instance gets its own scope with a new
 * Job, and files sit in the fenteno folder under the Robolectric application's files directory.
 */
package io.fenteno.storage.internal

import io.fenteno.TestPorts
import java.io.File
import java.util.concurrent.CountDownLatch
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.Json
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class JsonFileStorageTest {
    /**
     * Installed as the test instance is built, before any storage exists.
     */
    private val ports = TestPorts.install()

    private fun storage(name: String) =
        JsonFileStorage(name, Json, ListSerializer(String.serializer()), CoroutineScope(Job()))

    @Test
    fun savedContentLoadsInANewInstance() = runBlocking {
        val storage = storage("content_ids.json")
        // There is no file yet, so even with createIfMissing the load returns null.
        assertNull(storage.load(createIfMissing = true))
        storage.save { listOf("a", "b") }.join()
        assertEquals(listOf("a", "b"), storage("content_ids.json").load())
    }

    @Test
    fun loadDuringASaveWaitsForTheWrite() = runBlocking {
        val storage = storage("content_ids.json")
        storage.load(createIfMissing = true)
        storage.save { listOf("a") }.join()
        // writing signals that the save has begun; release lets it finish.
        val writing = CountDownLatch(1)
        val release = CountDownLatch(1)
        // The file is truncated before content runs, so the write is half done while it waits.
        val save = storage.save { writing.countDown(); release.await(); listOf("b") }
        // The save is now inside its content function, past the truncation.
        writing.await()
        // Loads on another thread so it can block on the save while this thread releases it.
        val loaded = async(Dispatchers.IO) { storage.load() }
        // Gives the load time to reach its wait before the save is released.
        Thread.sleep(200)
        release.countDown()
        save.join()
        // The load returns the new content, not the truncated file.
        assertEquals(listOf("b"), loaded.await())
    }

    @Test
    fun missingBlankAndUndecodableFilesLoadNull() = runBlocking {
        assertNull(storage("missing.json").load())
        // The folder JsonFileStorage reads from, written to by hand to plant bad files.
        val folder = File(ports.safeContext.filesDir, "fenteno").apply { mkdirs() }
        File(folder, "blank.json").writeText("  ")
        assertNull(storage("blank.json").load())
        File(folder, "broken.json").writeText("[1, ")
        assertNull(storage("broken.json").load())
    }
}
