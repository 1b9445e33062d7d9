/*
 * Pins the minified JSON of dynamic offerings: sorted by reference, keys o, p and r, and a null
 * offer omitted.
 */
package io.fenteno.storage.userData

import org.junit.Assert.assertEquals
import org.junit.Test

class PLYDynamicOfferingTest {
    @Test
    fun minifiedJsonIsSortedByReferenceWithOneLetterKeys() {
        val json = listOf(
            PLYDynamicOffering("offer_b", "plan_b", "b"),
            PLYDynamicOffering(null, "plan_a", "a"),
        ).toMinifiedJson()
        assertEquals("""[{"p":"plan_a","r":"a"},{"o":"offer_b","p":"plan_b","r":"b"}]""", json)
    }
}
