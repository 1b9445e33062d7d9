package io.fenteno.storage.userData

import io.fenteno.TestPorts
import io.fenteno.ext.PLYDataProcessingLegalBasis.ESSENTIAL
import java.time.Instant
import java.util.Date
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * Drives the PLYUserDataStorage singleton with TestPorts and checks user attributes, dynamic
 * offerings, entity tracking, saving and the AB test migration. Because the singleton's state
 * outlives each test, every test first waits for saves left from the last one. It then swaps in an
 * empty PLYUserData and installs callbacks that record the keys set and removed. Event facts come
 * from facts(), which fixes the AB test id and variant and lets each test choose the presentation,
 * placement and campaign ids.
 */
@RunWith(RobolectricTestRunner::class)
class PLYUserDataStorageTest {
    private lateinit var ports: TestPorts
    /**
     * An object, so its state and pending saves are shared by every test here.
     */
    private val storage = PLYUserDataStorage
    private val set = mutableListOf<String>()
    private val removed = mutableListOf<String>()

    /**
     * The third, fifth and ninth arguments hold the presentation, placement and campaign ids; the
     * eleventh and thirteenth hold the AB test id and its variant.
     */
    private fun facts(presentation: String? = "screen", placement: String? = "place", campaign: String? = null) =
        PLYEventFacts(
            "PRESENTATION_DISPLAYED", null, presentation, null, placement, null, null,
            null, campaign, null, "ab", null, "variant",
        )

    /**
     * Joins the singleton's save coroutines.
     */
    private fun awaitSaves() = runBlocking { storage.job.children.forEach { it.join() } }

    @Before
    fun setUp() {
        ports = TestPorts.install()
        // Lets saves from the previous test finish before the data is reset, so they can't overlap
        // the new test.
        awaitSaves()
        storage.userData = PLYUserData()
        storage.onUserAttributeSet = { key, _, _, _ -> set += key }
        storage.onUserAttributeRemoved = { key, _ -> removed += key }
    }

    @Test
    fun everySupportedTypeIsSetAndReadBack() = runBlocking {
        // Dates and instants go in as Java objects and come back as ISO 8601 strings; arrays come
        // back as lists.
        val values = mapOf(
            "s" to "text", "i" to 3, "f" to 1.5f, "b" to true, "d" to Date(0),
            "sa" to arrayOf("x", "y"), "ia" to arrayOf(1, 2), "fa" to arrayOf(0.5f), "ba" to arrayOf(false),
            "t" to Instant.EPOCH,
        )
        assertTrue(storage.setUserAttributesInternal(values))
        assertEquals("1970-01-01T00:00:00.000Z", storage.getUserAttribute("d"))
        assertEquals(listOf(1, 2), storage.getUserAttribute("ia"))
        // At the epoch, a Date reads back with .000 milliseconds before the Z and an Instant
        // without them.
        assertEquals(
            mapOf(
                "s" to "text", "i" to 3, "f" to 1.5f, "b" to true, "d" to "1970-01-01T00:00:00.000Z",
                "sa" to listOf("x", "y"), "ia" to listOf(1, 2), "fa" to listOf(0.5f), "ba" to listOf(false),
                "t" to "1970-01-01T00:00:00Z",
            ),
            storage.getUserAttributes(),
        )
        // The set callback fires once per key, in the map's order.
        assertEquals(values.keys.toList(), set)

        // A Long is not a supported type, so the call returns false, yet ok is still stored: each
        // key is handled on its own.
        assertFalse(storage.setUserAttributesInternal(mapOf("long" to 5L, "ok" to "yes")))
        // An array with a null element is refused.
        assertFalse(storage.setUserAttributesInternal(mapOf("nulls" to arrayOf("a", null))))
        assertNull(storage.getUserAttribute("long"))
        assertNull(storage.getUserAttribute("nulls"))
        assertEquals("yes", storage.getUserAttribute("ok"))
    }

    @Test
    fun incrementAndDecrementCountFromZeroAndRefuseNonIntegers() = runBlocking {
        // A missing key counts from zero: 0 + 2 - 5 = -3.
        assertTrue(storage.incrementUserAttributeInternal("count", 2))
        assertTrue(storage.decrementUserAttributeInternal("count", 5))
        assertEquals(-3, storage.getUserAttribute("count"))
        storage.setUserAttributeInternal("name", PLYUserAttributeValue.StringValue("ann"))
        // Refused on a string attribute, which is left unchanged.
        assertFalse(storage.incrementUserAttributeInternal("name"))
        assertEquals("ann", storage.getUserAttribute("name"))
    }

    @Test
    fun removeAndClearCallBack() = runBlocking {
        storage.setUserAttributesInternal(mapOf("a" to 1, "b" to 2, "c" to 3))
        // Removing an attribute reports its key through onUserAttributeRemoved.
        assertTrue(storage.removeUserAttributeInternal("a"))
        assertEquals(listOf("a"), removed)
        // Clear reports each remaining key, b and c after a, and leaves no attributes.
        assertTrue(storage.clearUserAttributesInternal())
        assertEquals(listOf("a", "b", "c"), removed)
        assertEquals(emptyMap<String, Any>(), storage.getUserAttributes())
    }

    @Test
    fun privacyGateAndConfigurationDecide() = runBlocking {
        ports.gatesClosed = true
        // With the gates closed, setting an attribute without a legal basis is refused, and so is
        // an increment.
        assertFalse(storage.setUserAttributeInternal("opt", PLYUserAttributeValue.IntValue(1)))
        assertFalse(storage.incrementUserAttributeInternal("opt"))
        // ESSENTIAL bypasses the gates, so only ess is stored.
        assertTrue(storage.setUserAttributeInternal("ess", PLYUserAttributeValue.IntValue(1), ESSENTIAL))
        assertEquals(mapOf("ess" to 1), storage.getUserAttributes())

        ports.gatesClosed = false
        ports.configured = false
        ports.configureAnswer = false
        // Not configured, and configure answers false: the write is refused.
        assertFalse(storage.setUserAttributeInternal("late", PLYUserAttributeValue.IntValue(1)))
        ports.configureAnswer = true
        // The same call succeeds once configure returns true.
        assertTrue(storage.setUserAttributeInternal("late", PLYUserAttributeValue.IntValue(1)))
    }

    @Test
    fun dynamicOfferingsAreStoredByPublicIdsAndReadAsVendorIds() = runBlocking {
        // Vendor ids go in and public ids are stored: plan.monthly and offer.trial become plan_pub
        // and offer_pub through planIdentifiers.
        assertTrue(storage.setDynamicOffering("home", "plan.monthly", "offer.trial"))
        assertEquals(listOf(PLYDynamicOffering("offer_pub", "plan_pub", "home")), storage.getInternalDynamicOfferings())
        assertEquals(listOf(PLYDynamicOffering("offer.trial", "plan.monthly", "home")), storage.getDynamicOfferings())

        // Refused: a blank reference, a plan missing from planIdentifiers, or an offer missing
        // from the plan.
        assertFalse(storage.setDynamicOffering(" ", "plan.monthly"))
        assertFalse(storage.setDynamicOffering("x", "plan.unknown"))
        assertFalse(storage.setDynamicOffering("x", "plan.monthly", "offer.unknown"))

        // With a cap of one, replacing the existing home is allowed but adding other is not; home
        // loses its offer because none was given.
        ports.offeringMaxNumber = 1
        assertTrue(storage.setDynamicOffering("home", "plan.monthly"))
        assertFalse(storage.setDynamicOffering("other", "plan.monthly"))
        assertEquals(listOf(PLYDynamicOffering(null, "plan.monthly", "home")), storage.getDynamicOfferings())
    }

    @Test
    fun presentationDisplayCloseAndConversionTrackEntities() {
        // The first display creates screen, placement and AB test records dated d1, with the
        // screen in session 1.
        storage.onPresentationDisplayed(facts(), "d1")
        assertEquals(PLYScreenEntity("screen", "d1", 1), storage.getScreenEntity("screen"))
        assertEquals(PLYPlacementEntity("place", "d1"), storage.userData.placements["place"])
        assertEquals(PLYABTestEntity("ab", "variant", "d1"), storage.userData.abTests["ab"])

        ports.numberOfAppSessions = 2
        // A second display updates all three records, and the screen takes session 2.
        storage.onPresentationDisplayed(facts(), "d2")
        assertEquals(PLYScreenEntity("screen", "d2", 2), storage.getScreenEntity("screen"))
        assertEquals("d2", storage.userData.placements["place"]?.lastDisplayedDate)
        assertEquals("d2", storage.userData.abTests["ab"]?.lastDisplayedDate)

        storage.onPresentationClosed(facts(), "d3")
        // Closing an unknown screen and placement creates nothing.
        storage.onPresentationClosed(facts("other", "elsewhere"), "d3")
        assertEquals("d3", storage.getScreenEntity("screen")?.lastDisplayedDate)
        assertEquals("d3", storage.userData.placements["place"]?.lastDisplayedDate)
        assertEquals(setOf("screen"), storage.userData.screens.keys)
        assertEquals(setOf("place"), storage.userData.placements.keys)

        // Each conversion appends to the screen's convertedDates and sets the placement's
        // lastConvertedDate.
        storage.updateConvertedScreenEntity("screen", "place", "c1")
        storage.updateConvertedScreenEntity("screen", "place", "c2")
        assertEquals(listOf("c1", "c2"), storage.getScreenEntity("screen")?.convertedDates)
        assertEquals("c2", storage.userData.placements["place"]?.lastConvertedDate)

        // Closed gates stop both new records and conversion updates.
        ports.gatesClosed = true
        storage.onPresentationDisplayed(facts("gated", "gated"), "d4")
        storage.updateConvertedScreenEntity("screen", "place", "c3")
        assertEquals(setOf("screen"), storage.userData.screens.keys)
        assertEquals(setOf("place"), storage.userData.placements.keys)
        assertEquals("c2", storage.userData.placements["place"]?.lastConvertedDate)
    }

    @Test
    fun campaignDisplayCreatesThenUpdatesUnlessGated() {
        storage.onCampaignDisplayed(facts(campaign = "camp"), "d1")
        // Created with session 1, then updated to d2 and session 4.
        assertEquals(PLYCampaignEntity("camp", "d1", 1), storage.getCampaignEntity("camp"))
        ports.numberOfAppSessions = 4
        storage.onCampaignDisplayed(facts(campaign = "camp"), "d2")
        assertEquals(PLYCampaignEntity("camp", "d2", 4), storage.getCampaignEntity("camp"))

        // Closed gates block both the display and a direct setCampaignEntity.
        ports.gatesClosed = true
        storage.onCampaignDisplayed(facts(campaign = "gated"), "d3")
        storage.setCampaignEntity(PLYCampaignEntity("set", "d3", 1))
        assertEquals(setOf("camp"), storage.userData.campaigns.keys)
    }

    @Test
    fun savedDataIsLoadedBack() = runBlocking {
        // A string array attribute plus display records, so the round trip covers several parts of
        // PLYUserData.
        storage.setUserAttributeInternal("saved", PLYUserAttributeValue.StringArrayValue(listOf("a")))
        storage.onPresentationDisplayed(facts(), "d1")
        // Waits for the file write before reloading.
        awaitSaves()
        val saved = storage.userData

        // Emptied in memory, so equality proves that loadUserData read the file.
        storage.userData = PLYUserData()
        storage.loadUserData()
        assertEquals(saved, storage.userData)
    }

    @Test
    fun migrateAbTestsMovesPlacementTestsOnce() {
        val test = PLYABTestEntity("ab", "v1", "d1")
        // A placement that still holds an AB test in its old field.
        storage.userData.placements["place"] = PLYPlacementEntity("place", "d1", abTests = listOf(test))
        storage.migrateAbTests()
        // The test moves to abTests, and the placement's list is emptied.
        assertEquals(mapOf("ab" to test), storage.userData.abTests)
        assertEquals(emptyList<PLYABTestEntity>(), storage.userData.placements["place"]?.abTests)

        val late = PLYABTestEntity("late", "v2", "d2")
        storage.userData.placements["other"] = PLYPlacementEntity("other", "d2", abTests = listOf(late))
        // A second run leaves abTests unchanged, so a test added to a placement afterwards is not
        // moved.
        storage.migrateAbTests()
        assertEquals(mapOf("ab" to test), storage.userData.abTests)
    }
}
