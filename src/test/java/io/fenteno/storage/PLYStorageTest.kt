/*
 * Checks that values set through one PLYStorage instance are read back by a second instance over
 * the same context, so each of them persists beyond the instance. It also pins details: the
 * anonymous id can be set only while none is stored, removing a pending token leaves the rest, and
 * a user property is kept as a key=value string in a string set, with a later value for the same
 * key replacing the earlier one. An empty vendor id reads as null. After clear, a new instance
 * again accepts an anonymous id and sees no pending tokens or purchase.
 */
package io.fenteno.storage

import android.content.Context
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class PLYStorageTest {
    private val context: Context = RuntimeEnvironment.getApplication()

    @Test
    fun whatOneInstanceSetsANewInstanceReadsBack() {
        val first = PLYStorage(context)
        // Read here once, then compared against a second instance.
        val deviceId = first.getDeviceId()
        val anonymousId = first.getAnonymousUserId()
        // The space and the @ exercise the encoding checked below.
        first.vendorUserId = "user @1"
        first.savePendingToken("p1")
        first.savePendingToken("p2")
        first.removePendingToken("p1")
        first.saveActivePurchasesToken(listOf("a", "a", "b"))
        first.setTimeDrift(42L)
        first.hasPurchased = true
        first.autoImportRetryCount = 3
        first.saveTrackedEvents(listOf("open", "buy"))
        first.saveUserAttribute("plan", "gold")
        // Same key twice: only the later value, silver, remains.
        first.saveUserAttribute("plan", "silver")
        first.saveUserAttribute("age", 30)

        val second = PLYStorage(context)
        assertEquals(deviceId, second.getDeviceId())
        assertEquals(anonymousId, second.getAnonymousUserId())
        // Returns false and keeps the existing id, because one is already stored.
        assertFalse(second.setAnonymousUserIdIfAbsent("other"))
        assertEquals(anonymousId, second.getAnonymousUserId())
        assertEquals("user @1", second.vendorUserId)
        // Form URL encoding: the space becomes + and @ becomes %40.
        assertEquals("user+%401", second.vendorUserIdEncoded)
        assertEquals(listOf("p2"), second.getPendingTokens())
        assertEquals(setOf("a", "b"), second.getActiveTokens().toSet())
        assertEquals(42L, second.getTimeDrift())
        assertTrue(second.hasPurchased)
        assertEquals(3, second.autoImportRetryCount)
        assertEquals(setOf("open", "buy"), second.getTrackedEvents()?.toSet())
        // Reads the raw preference to check the stored form, a set of key=value strings.
        val properties = context.getSharedPreferences("io.fenteno.preferences", Context.MODE_PRIVATE)
            .getStringSet("pref_user_properties", null)
        assertEquals(setOf("plan=silver", "age=30"), properties)

        // An empty string counts as no vendor id: the encoded form reads null now, and a new
        // instance reads null too.
        second.vendorUserId = ""
        assertNull(second.vendorUserIdEncoded)
        assertNull(PLYStorage(context).vendorUserId)

        // After clear, a new instance can set the anonymous id again and has no tokens or purchase
        // flag.
        second.clear()
        val cleared = PLYStorage(context)
        assertTrue(cleared.setAnonymousUserIdIfAbsent("fresh"))
        assertEquals("fresh", cleared.getAnonymousUserId())
        assertEquals(emptyList<String>(), cleared.getPendingTokens())
        assertFalse(cleared.hasPurchased)
    }
}
