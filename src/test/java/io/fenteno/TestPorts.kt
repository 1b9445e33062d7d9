/*
 * Implements all three ports in one object, so a test can install it into PortHolder and then
 * steer storage by flipping its fields. privacyGates returns the object itself, so gatesClosed
 * drives every disallow check and empties dataProcessingPurposes at once. The plan list is fixed:
 * plan.monthly with public id plan_pub, holding one offer, offer.trial with public id offer_pub.
 * Log calls do nothing.
 */
package io.fenteno

import android.content.Context
import org.robolectric.RuntimeEnvironment
import io.fenteno.ext.LogLevel
import io.fenteno.internal.contracts.LoggerPort
import io.fenteno.internal.contracts.OfferIdentifiers
import io.fenteno.internal.contracts.PlanIdentifiers
import io.fenteno.internal.contracts.PortHolder
import io.fenteno.internal.contracts.PrivacyGates
import io.fenteno.internal.contracts.StorageDependencies

/**
 * The tests' side of PortHolder: what the embedding SDK hands in, with switches the tests turn.
 */
class TestPorts : StorageDependencies, PrivacyGates, LoggerPort {
    /**
     * When false, the tests expect a write to succeed only if configure returns configureAnswer as
     * true.
     */
    var configured = true
    var configureAnswer = true
    /**
     * One switch for every gate: true closes them all and clears the purposes.
     */
    var gatesClosed = false

    /**
     * The Robolectric application, so files and preferences land in its sandbox.
     */
    override val safeContext: Context = RuntimeEnvironment.getApplication()
    override val isInitialized = true
    override val privacyGates: PrivacyGates get() = this
    /**
     * Mutable so a test can change the session count or the offering cap midway.
     */
    override var numberOfAppSessions = 1
    override var offeringMaxNumber = 10

    override fun isConfigured() = configured
    override suspend fun configure() = configureAnswer
    override fun planIdentifiers(forceRefresh: Boolean) =
        listOf(PlanIdentifiers("plan.monthly", "plan_pub", listOf(OfferIdentifiers("offer.trial", "offer_pub"))))

    override val dataProcessingPurposes get() = if (gatesClosed) emptySet() else setOf("ALL")
    override fun disallowUserAttributes() = gatesClosed
    override fun disallowScreens() = gatesClosed
    override fun disallowPlacements() = gatesClosed
    override fun disallowCampaigns() = gatesClosed

    override fun log(message: String, throwable: Throwable?, level: LogLevel) = Unit
    override fun internalLog(message: String, throwable: Throwable?, level: LogLevel) = Unit

    companion object {
        /**
         * Sets both lateinit PortHolder fields to a fresh instance and returns it; reading either
         * field before this throws.
         */
        fun install() = TestPorts().also {
            PortHolder.loggerPort = it
            PortHolder.storageDependencies = it
        }
    }
}
