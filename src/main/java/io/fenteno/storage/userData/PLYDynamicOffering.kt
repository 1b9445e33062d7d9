package io.fenteno.storage.userData

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json

/**
 * Compact representation of an offering, serialized with one-letter keys:
 * "o" for the offer id, "p" for the plan id and "r" for the reference.
 */
@Serializable
@SerialName("offerings")
data class PLYDynamicOffering(
    @SerialName("o")
    val offerId: String? = null,
    @SerialName("p")
    val planId: String,
    @SerialName("r")
    val reference: String,
)

/**
 * Sorting by reference makes offerings with distinct references encode to the same string
 * regardless of list order.
 */
fun List<PLYDynamicOffering>.toMinifiedJson(): String {
    // Sort by reference before encoding
    val sorted = sortedBy { it.reference }
    /**
     * With the default Json settings, a null offerId is left out, so the "o" key is absent.
     */
    return Json.encodeToString(ListSerializer(PLYDynamicOffering.serializer()), sorted)
}
