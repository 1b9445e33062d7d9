/*
 * Keeps a bounded in-memory queue of events of type T and mirrors it into app-private
 * SharedPreferences as one JSON list. Each add or remove runs under the queue's lock and then
 * launches a full rewrite on the IO dispatcher in the given scope. loadEvents reads the stored
 * list back, replaces the queue contents with it and sets eventsLoaded. With a null context,
 * preferences is null, so saves and loads find nothing to write or read.
 */
package io.fenteno.storage

import android.content.Context
import android.content.SharedPreferences
import io.fenteno.internal.contracts.PortHolder
import java.util.LinkedList
import java.util.concurrent.ConcurrentLinkedQueue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.serialization.KSerializer
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json

internal class PLYEventStorage<T>(
    private val context: Context?,
    private val scope: CoroutineScope,
    val maxQueueSize: Int,
    private val serializer: KSerializer<T>,
    private val json: Json = Json
) {

    companion object {
        const val PREFERENCES_NAME = "io.fenteno.preferences.events"
        const val KEY_EVENTS = "events"
    }
    /**
     * Insertion order is kept, and the head is the element polled when the queue is full.
     */
    val eventsQueue = ConcurrentLinkedQueue<T>()

    /**
     * Set true at the end of every loadEvents call, even when nothing was stored or decoding
     * failed.
     */
    var eventsLoaded = false

    val preferences: SharedPreferences?
        get() = context
            ?.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE)

    fun addEvent(event: T, asFirst: Boolean = false) {
        synchronized(eventsQueue) {
            if  (asFirst) {
                // The concurrent queue cannot insert at its head, so the contents are copied,
                // edited and written back. With maxQueueSize 3 and [a,b,c], adding d first gives
                // [d,b,c].
                val tempQueue = LinkedList<T>(eventsQueue)
                if (tempQueue.size >= maxQueueSize) {
                    tempQueue.poll()  // Remove from start if too big
                }
                tempQueue.addFirst(event)  // Add as first
                eventsQueue.clear()
                eventsQueue.addAll(tempQueue)
            } else {
                // With maxQueueSize 3 and [a,b,c], adding d gives [b,c,d].
                if (eventsQueue.size >= maxQueueSize) {
                    eventsQueue.poll()  // Remove from start if too big
                }
                eventsQueue.add(event)  // Add at the end
            }
            saveEvents()
        }
    }

    fun removeEvents(events: Set<T>) {
        synchronized(eventsQueue) {
            eventsQueue.removeAll(events)
            saveEvents()
        }
    }

    // Persists the whole queue as a JSON list in the preferences, off the main thread
    private fun saveEvents() = scope.launch(Dispatchers.IO) {
        // Locks the storage instance, the same monitor loadEvents uses, so a save and a load do
        // not overlap; toList encodes a snapshot of the queue.
        synchronized(this@PLYEventStorage) {
            val serializedEvents = json.encodeToString(ListSerializer(serializer), eventsQueue.toList())
            preferences.let {
                val editor = it?.edit()
                editor?.putString(KEY_EVENTS, serializedEvents)
                editor?.apply()
            }
        }
    }

    suspend fun loadEvents() = withContext(Dispatchers.IO) {
        synchronized(this@PLYEventStorage) {
            preferences?.getString(KEY_EVENTS, null)?.let { serializedEvents ->
                try {
                    val loadedEvents = json.decodeFromString(ListSerializer(serializer), serializedEvents)
                    eventsQueue.clear()
                    eventsQueue.addAll(loadedEvents)
                } catch (e: Exception) {
                    PortHolder.loggerPort.e("Error decoding JSON: ${e.message}", e)
                }
            }
            eventsLoaded = true
        }
    }
}
