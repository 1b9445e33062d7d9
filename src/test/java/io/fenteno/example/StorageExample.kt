/*
 * Runs the module's storage pieces in the order an embedding SDK would, printing what each
 * returns. It first fills both PortHolder ports with inline objects: logs go to stdout, every gate
 * is open, there is one app session and a cap of five offerings, and a single plan,
 * premium.monthly (public id plan_1), holds the offer trial (public id offer_1). It then migrates
 * the old folder, loads user data, and uses PLYStorage, PLYEventStorage, JsonFileStorage and
 * PLYUserDataStorage in turn. Saves run on coroutines, so the test joins them at the end.
 */
package io.fenteno.example

import android.content.Context
import io.fenteno.ext.LogLevel
import io.fenteno.internal.contracts.LoggerPort
import io.fenteno.internal.contracts.OfferIdentifiers
import io.fenteno.internal.contracts.PlanIdentifiers
import io.fenteno.internal.contracts.PortHolder
import io.fenteno.internal.contracts.PrivacyGates
import io.fenteno.internal.contracts.StorageDependencies
import io.fenteno.storage.PLYEventStorage
import io.fenteno.storage.PLYStorage
import io.fenteno.storage.PLYStorageMigrationHelper
import io.fenteno.storage.internal.JsonFileStorage
import io.fenteno.storage.userData.PLYDynamicOffering
import io.fenteno.storage.userData.PLYEventFacts
import io.fenteno.storage.userData.PLYUserAttributeValue
import io.fenteno.storage.userData.PLYUserDataStorage
import io.fenteno.storage.userData.toMinifiedJson
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.Json
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * README's example: it does the part of the SDK that embeds this module, with Robolectric as
 * Android's host. Its ports stand in for that SDK.
 */
@RunWith(RobolectricTestRunner::class)
class StorageExample {

    @Test
    fun run() = runBlocking {
        val context: Context = RuntimeEnvironment.getApplication()
        // Both ports must be set before any storage call, because PortHolder's fields are
        // lateinit.
        PortHolder.loggerPort = object : LoggerPort {
            override fun log(message: String, throwable: Throwable?, level: LogLevel) = println("[$level] $message")
            override fun internalLog(message: String, throwable: Throwable?, level: LogLevel) = println("[$level] $message")
        }
        PortHolder.storageDependencies = object : StorageDependencies {
            override val safeContext = context
            override val isInitialized = true
            override val numberOfAppSessions = 1
            override val offeringMaxNumber = 5
            // Every gate is open, so optional data is stored too.
            override val privacyGates = object : PrivacyGates {
                override val dataProcessingPurposes = setOf("ALL")
                override fun disallowUserAttributes() = false
                override fun disallowScreens() = false
                override fun disallowPlacements() = false
                override fun disallowCampaigns() = false
            }
            override fun isConfigured() = true
            override suspend fun configure() = true
            // setDynamicOffering below receives these vendor ids and stores the matching public
            // ids, plan_1 and offer_1.
            override fun planIdentifiers(forceRefresh: Boolean) =
                listOf(PlanIdentifiers("premium.monthly", "plan_1", listOf(OfferIdentifiers("trial", "offer_1"))))
        }

        // As the SDK starts: migrate the old cache folder, then load user data.
        PLYStorageMigrationHelper.migrateFromCacheDirIfNeeded(context)
        // Runs after the migration so that it reads user_data.json from its new folder.
        PLYUserDataStorage.loadUserData()

        val storage = PLYStorage(context)
        // The encoded form is URL-encoded, so the space becomes a plus.
        storage.vendorUserId = "jane doe"
        println("anonymous id: ${storage.getAnonymousUserId()}, vendor id encoded: ${storage.vendorUserIdEncoded}")

        // One parent job for both storages, so their save coroutines can be awaited together.
        val job = Job()
        // A queue of at most 10 String events; once full, adding drops the oldest.
        val events = PLYEventStorage(context, CoroutineScope(job), 10, String.serializer())
        events.addEvent("app_opened")
        // The in-memory queue changes at once; the save runs as a child of job.
        println("queued events: ${events.eventsQueue.toList()}")

        val files = JsonFileStorage("content_ids.json", Json, ListSerializer(String.serializer()), CoroutineScope(job))
        // On a first run there is no file yet, so this returns null.
        files.load(createIfMissing = true)
        // save takes a function that produces the content and returns a Job; joining it makes the
        // next load see the write.
        files.save { listOf("content_1", "content_2") }.join()
        println("content ids on file: ${files.load()}")

        // Prints the compact form with one-letter keys, in which a null offer is left out.
        println("minified: ${listOf(PLYDynamicOffering("offer_1", "plan_1", "home")).toMinifiedJson()}")

        // Without a legal basis argument this is gated like optional data; here the gates are
        // open, so it is stored.
        PLYUserDataStorage.setUserAttributeInternal("age", PLYUserAttributeValue.IntValue(32))
        // Both the plan and the offer are found in planIdentifiers, so an offering is stored under
        // reference home.
        PLYUserDataStorage.setDynamicOffering("home", "premium.monthly", "trial")
        // The third and fifth arguments are the presentation and placement ids, so this records
        // screen pres_1 and placement place_1 with the given date string.
        PLYUserDataStorage.onPresentationDisplayed(
            PLYEventFacts("PRESENTATION_DISPLAYED", "paywall", "pres_1", "onboarding", "place_1",
                null, null, null, null, null, null, null, null),
            "2026-01-01T00:00:00.000Z",
        )
        println("user attributes: ${PLYUserDataStorage.getUserAttributes()}")
        println("dynamic offerings: ${PLYUserDataStorage.getDynamicOfferings()}")
        // Reads back the screen created above, with app session 1 from the ports.
        println("screen: ${PLYUserDataStorage.getScreenEntity("pres_1")}")
        // Waits for pending saves under job, then under PLYUserDataStorage's own job, so every
        // file is written before the test ends.
        job.children.forEach { it.join() }
        PLYUserDataStorage.job.children.forEach { it.join() }
    }
}
