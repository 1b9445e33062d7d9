package io.fenteno.internal.contracts

import android.content.Context

/**
 * What the storage layer needs from the SDK around it.
 */
interface StorageDependencies {
    val safeContext: Context?
    val isInitialized: Boolean
    val privacyGates: PrivacyGates
    val numberOfAppSessions: Int
    val offeringMaxNumber: Int

    fun isConfigured(): Boolean

    suspend fun configure(): Boolean

    fun planIdentifiers(forceRefresh: Boolean): List<PlanIdentifiers>
}
