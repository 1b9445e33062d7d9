package io.fenteno.internal.contracts

/**
 * A plan's store (vendor) id and public id, with its offers.
 */
data class PlanIdentifiers(
    val vendorId: String,
    val publicId: String,
    val offers: List<OfferIdentifiers>,
)

data class OfferIdentifiers(
    val vendorId: String,
    val publicId: String,
)
