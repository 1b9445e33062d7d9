/*
 * Holds an event name plus nullable identifiers for the presentation, placement, audience,
 * campaign, A/B test and variant, each paired with an internal identifier.
 */
package io.fenteno.storage.userData

/**
 * Only eventName is non-null, but no parameter has a default, so callers must pass every
 * identifier, even as null.
 */
data class PLYEventFacts(
    val eventName: String,
    val displayedPresentation: String?,
    val internalPresentationId: String?,
    val placementId: String?,
    val internalPlacementId: String?,
    val audienceId: String?,
    val internalAudienceId: String?,
    val campaignId: String?,
    val internalCampaignId: String?,
    val abTestId: String?,
    val internalAbTestId: String?,
    val abTestVariantId: String?,
    val internalAbTestVariantId: String?,
)
