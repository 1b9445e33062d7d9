package io.fenteno.storage

/**
 * Read-only facts about the user's first subscription. Every text field is nullable
 * so that missing or partial values can be represented.
 */
internal data class FirstSubscriptionFacts(
    val plan: String?,
    val offer: String?,
    val offerType: String?,
    val status: String?,
    val startedAt: String?,
    val nextRenewalAt: String?,
    val expiredAt: String?,
    val durationInDays: Int,
    val durationInWeeks: Int,
    val durationInMonths: Int,
)
