/*
 * Builds and updates the serializable records kept per screen, placement, AB test and campaign
 * from an event's facts. Each companion has a constructor for a first sighting, which takes its id
 * from the facts with a non-null assertion and so throws if that id is null. Each also has an
 * updater that copies a record with a new date, plus a new app session where the type has one.
 * Dates arrive as strings and are stored unchanged, so their format is the caller's concern.
 */
package io.fenteno.storage.userData

import kotlinx.serialization.Serializable

/**
 * The entities that PLYUserDataStorage builds from PLYEventFacts. A display creates or updates
 * them; a close updates the last displayed date of those that exist.
 */
@Serializable
data class PLYScreenEntity(
    val internalId: String,
    val lastDisplayedDate: String,
    val lastDisplayedAppSession: Int,
    val convertedDates: List<String> = emptyList(),
) {
    companion object {
        /**
         * Puts the presentation id in internalId; convertedDates starts empty.
         */
        fun newScreenEntityFromEvent(facts: PLYEventFacts, currentDate: String, appSessions: Int) =
            PLYScreenEntity(facts.internalPresentationId!!, currentDate, appSessions)

        /**
         * Only the date and session change, so convertedDates carries over: ("screen", "d1", 1)
         * shown at d2 in session 2 becomes ("screen", "d2", 2).
         */
        fun updatedScreenEntityFromEvent(
            screen: PLYScreenEntity,
            facts: PLYEventFacts,
            currentDate: String,
            appSessions: Int,
        ) = screen.copy(lastDisplayedDate = currentDate, lastDisplayedAppSession = appSessions)
    }
}

/**
 * abTests is where AB tests were kept before they moved to PLYUserData.abTests; migrateAbTests
 * empties it.
 */
@Serializable
data class PLYPlacementEntity(
    val internalId: String,
    val lastDisplayedDate: String,
    val lastConvertedDate: String? = null,
    val abTests: List<PLYABTestEntity> = emptyList(),
) {
    companion object {
        /**
         * Uses internalPlacementId; lastConvertedDate starts null and abTests empty.
         */
        fun newPlacementEntityFromEvent(facts: PLYEventFacts, currentDate: String) =
            PLYPlacementEntity(facts.internalPlacementId!!, currentDate)

        /**
         * Moves only lastDisplayedDate, so lastConvertedDate and any abTests survive.
         */
        fun updatedPlacementEntityFromEvent(
            placement: PLYPlacementEntity,
            facts: PLYEventFacts,
            currentDate: String,
        ) = placement.copy(lastDisplayedDate = currentDate)
    }
}

/**
 * One AB test, keyed by internalId in PLYUserData.abTests; its variant id may be null.
 */
@Serializable
data class PLYABTestEntity(
    val internalId: String,
    val internalVariantId: String?,
    val lastDisplayedDate: String,
) {
    companion object {
        /**
         * Requires internalAbTestId; the variant is taken as given, null included.
         */
        fun newAbTest(facts: PLYEventFacts, currentDate: String) =
            PLYABTestEntity(facts.internalAbTestId!!, facts.internalAbTestVariantId, currentDate)

        /**
         * Replaces the variant along with the date, so a null variant in the facts clears a stored
         * one.
         */
        fun updateABTest(abTest: PLYABTestEntity, facts: PLYEventFacts, currentDate: String) =
            abTest.copy(internalVariantId = facts.internalAbTestVariantId, lastDisplayedDate = currentDate)
    }
}

/**
 * A campaign's last display, recorded both by date and by app session number.
 */
@Serializable
data class PLYCampaignEntity(
    val internalCampaignId: String,
    val lastDisplayedDate: String,
    val lastDisplayedAppSession: Int,
) {
    companion object {
        /**
         * Requires internalCampaignId.
         */
        fun newCampaignEntityFromEvent(facts: PLYEventFacts, currentDate: String, appSessions: Int) =
            PLYCampaignEntity(facts.internalCampaignId!!, currentDate, appSessions)

        /**
         * ("camp", "d1", 1) displayed at d2 while numberOfAppSessions is 4 becomes ("camp", "d2",
         * 4).
         */
        fun updatedCampaignEntityFromEvent(
            campaign: PLYCampaignEntity,
            facts: PLYEventFacts,
            currentDate: String,
            appSessions: Int,
        ) = campaign.copy(lastDisplayedDate = currentDate, lastDisplayedAppSession = appSessions)
    }
}
