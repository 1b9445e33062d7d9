/*
 * Pairs an optional first-subscription record with cumulated revenue in USD.
 */
package io.fenteno.storage

internal data class SubscriptionSessionFacts(
    val firstMatch: FirstSubscriptionFacts?,
    val cumulatedRevenuesInUSD: Float
)
