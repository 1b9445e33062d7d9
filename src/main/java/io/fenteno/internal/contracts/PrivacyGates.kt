package io.fenteno.internal.contracts

/**
 * The user's data processing purposes, and what they forbid storing.
 */
interface PrivacyGates {
    val dataProcessingPurposes: Set<String>

    fun disallowUserAttributes(): Boolean

    fun disallowScreens(): Boolean

    fun disallowPlacements(): Boolean

    fun disallowCampaigns(): Boolean
}
