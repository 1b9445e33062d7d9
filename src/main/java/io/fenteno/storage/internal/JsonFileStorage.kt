/*
 * Persists one value of type T as a JSON file in a "fenteno" folder under the app's files
 * directory, using the given serializer and Json settings. Loads and saves run on the IO
 * dispatcher and share writeLock, so a read never overlaps a write on the same instance. Each save
 * cancels the previous save job, so an earlier save still waiting to write is skipped. Failures
 * are logged and swallowed; load then returns null.
 */
package io.fenteno.storage.internal

import io.fenteno.ext.LogLevel
import io.fenteno.internal.contracts.PortHolder
import java.io.File
import java.io.IOException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.serialization.KSerializer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.encodeToStream

class JsonFileStorage<T>(
    @PublishedApi
    internal val fileName: String,
    @PublishedApi
    internal val json: Json,
    @PublishedApi
    internal val serializer: KSerializer<T>,
    private val scope: CoroutineScope
) {
    /**
     * Resolved once on first use; if safeContext is null then, the parent is null and a relative
     * "fenteno" path stays cached.
     */
    private val folder by lazy {
        File(
            PortHolder.storageDependencies.safeContext?.filesDir,
            "fenteno"
        )
    }

    /**
     * Kept only so the next save can cancel it.
     */
    private var saveJob: Job? = null

    @PublishedApi
    internal val writeLock = Any()

    @PublishedApi
    internal val file: File
        get() = File(folder, fileName)

    /**
     * Lists the folder instead of calling exists(); returns false when the folder is missing or
     * cannot be listed.
     */
    @PublishedApi
    internal fun hasFile() = folder.list()?.filterNotNull()?.contains(fileName) ?: false

    @PublishedApi
    @Throws(IOException::class)
    internal fun createFileIfMissing() {
        if (!folder.exists())
            folder.mkdirs()
        if (!hasFile())
            // Leaves an empty file, which load reads back as null.
            file.createNewFile()
    }

    fun ensureFileExists() {
        scope.launch(Dispatchers.IO) {
            // Returns without creating anything while storage dependencies are not initialized.
            if(!PortHolder.storageDependencies.isInitialized) return@launch
            runCatching {
                createFileIfMissing()
            }.onFailure {
                PortHolder.loggerPort.log(it.message ?: "Creating $fileName failed", it, LogLevel.INFO)
            }
        }
    }

    /**
     * Returns null when the file is absent, blank, unreadable or fails to decode.
     */
    suspend fun load(createIfMissing: Boolean = false): T? = withContext(Dispatchers.IO) {
        runCatching {
            if (createIfMissing) {
                createFileIfMissing()
            }
            if (!hasFile())
                return@withContext null

            // Read under the write lock, so a file that a save is rewriting is never read half
            // written.
            val content = synchronized(writeLock) {
                file.inputStream().use { it.readBytes().toString(Charsets.UTF_8) }
            }
            if (content.isBlank())
                null
            else
                json.decodeFromString(serializer, content)
        }.onFailure {
            PortHolder.loggerPort.internalLog(it.message ?: "Read $fileName failed", it, LogLevel.INFO)
        }.getOrNull()
    }

    fun save(awaitReady: (suspend () -> Unit)? = null, content: () -> T): Job {
        saveJob?.cancel()
        return scope.launch(Dispatchers.IO) {
            awaitReady?.invoke()
            // A newer save may cancel this job during awaitReady; this check drops the stale
            // write.
            if (!isActive) return@launch

            runCatching {
                // Serializes writes from overlapping jobs, and loads with them. content runs here,
                // at write time, not when save is called.
                synchronized(writeLock) {
                    // outputStream truncates first, so an exception while encoding can leave the
                    // file partial or empty.
                    file.outputStream().use { out ->
                        json.encodeToStream(serializer, content.invoke(), out)
                    }
                }
            }.onFailure {
                PortHolder.loggerPort.internalLog(it.message ?: "Saving $fileName failed", it, LogLevel.ERROR)
            }
        }.also { saveJob = it }
    }
}
