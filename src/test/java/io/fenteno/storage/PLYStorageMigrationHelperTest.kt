/*
 * Checks the move of files from the fenteno folder under the cache directory to the one under the
 * files directory. A file with no copy in the target moves, while a target file that already
 * exists is kept over the old one. A leftover .tmp file in the target is deleted. The old folder
 * is gone once everything in it has moved, and stays while a file it doesn't move is left behind.
 */
package io.fenteno.storage

import android.content.Context
import io.fenteno.TestPorts
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class PLYStorageMigrationHelperTest {
    private val context: Context = RuntimeEnvironment.getApplication()
    /**
     * JUnit builds a new test instance per test, so both folders exist at the start of each test.
     */
    private val oldFolder = File(context.cacheDir, "fenteno").apply { mkdirs() }
    private val newFolder = File(context.filesDir, "fenteno").apply { mkdirs() }

    @Test
    fun filesMoveAndAnExistingTargetWins() = runBlocking {
        TestPorts.install()
        // Present only in the old folder, so it should move.
        File(oldFolder, "user_data.json").writeText("old data")
        File(oldFolder, "content_ids.json").writeText("old ids")
        // Both folders hold content_ids.json; the copy in the new folder must be kept.
        File(newFolder, "content_ids.json").writeText("new ids")
        // A stale temporary file in the target, expected to be gone after migration.
        File(newFolder, "user_purchases.json.tmp").writeText("stale")

        PLYStorageMigrationHelper.migrateFromCacheDirIfNeeded(context)

        assertEquals("old data", File(newFolder, "user_data.json").readText())
        assertEquals("new ids", File(newFolder, "content_ids.json").readText())
        assertFalse(File(newFolder, "user_purchases.json.tmp").exists())
        assertFalse(oldFolder.exists())
    }

    @Test
    fun oldFolderStaysWhileAFileRemains() = runBlocking {
        TestPorts.install()
        File(oldFolder, "user_subscriptions_storage.json").writeText("subs")
        // A name the helper doesn't move; its presence keeps the old folder.
        File(oldFolder, "unknown.bin").writeText("?")

        PLYStorageMigrationHelper.migrateFromCacheDirIfNeeded(context)

        assertEquals("subs", File(newFolder, "user_subscriptions_storage.json").readText())
        assertTrue(File(oldFolder, "unknown.bin").exists())
    }
}
