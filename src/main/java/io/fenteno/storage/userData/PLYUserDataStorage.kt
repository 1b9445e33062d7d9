/*
 * Keeps a process-wide, in-memory record of user attributes, dynamic offerings, screens,
 * placements, AB tests and campaigns, and mirrors it to a JSON file in a "fenteno" folder. Every
 * read and mutation locks on the current userData object. Each mutating method changes the maps or
 * the list under that lock and then calls save, which cancels any pending write and launches a new
 * IO coroutine that encodes a snapshot and writes the file. Fire-and-forget setters launch their
 * suspend "Internal" counterparts, which check privacy gates and ensureConfigured and report
 * success as a Boolean. loadUserData replaces the in-memory record with the file's content, and
 * attribute changes are reported through the two callback properties.
 */
package io.fenteno.storage.userData

import android.os.Build
import io.fenteno.common.PLYCoroutineScope
import io.fenteno.ext.LogLevel
import io.fenteno.ext.PLYDataProcessingLegalBasis
import io.fenteno.internal.contracts.PortHolder
import io.fenteno.internal.util.DateUtils
import java.io.File
import java.time.Instant
import java.util.Date
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import org.jetbrains.annotations.VisibleForTesting

/**
 * Implements PLYCoroutineScope by exposing _job through job, and the launch calls below use this
 * object as their scope.
 */
internal object PLYUserDataStorage : PLYCoroutineScope {
    /**
     * Name of the JSON file inside folder that both loading and saving use.
     */
    private const val FILE_NAME = "user_data.json"

    /**
     * Handle of the most recent write launched by save, kept so the next save can cancel it before
     * it starts.
     */
    private var saveJob: Job? = null
    /**
     * A SupervisorJob, so a failed child coroutine does not cancel the job or its other children;
     * close replaces it.
     */
    private var _job = SupervisorJob()

    /**
     * Resolved once, on first use. If there is no context, the parent is null and java.io.File
     * treats "fenteno" as a relative path.
     */
    private val folder: File by lazy {
        File(
            PortHolder.storageDependencies.safeContext?.filesDir,
            "fenteno",
        )
    }

    /**
     * Reads _job on each access, so after close the property returns the fresh job instead of the
     * cancelled one.
     */
    override val job: Job
        get() = _job

    /**
     * Starts empty and is replaced wholesale by loadUserDataFromFile; the instance is also the
     * monitor that every method synchronizes on.
     */
    var userData: PLYUserData = PLYUserData()

    /**
     * Called with the key, the value type, the unwrapped non-null value and the source whenever an
     * attribute is stored, and defaults to a no-op. setUserAttributeInternal calls it while
     * holding the userData lock, but adjustUserAttributeInternal calls it after releasing the
     * lock.
     */
    var onUserAttributeSet: (String, PLYUserAttributeType, Any, PLYUserAttributeSource) -> Unit =
        { _, _, _, _ -> }

    /**
     * Called with the key and source when an attribute is removed; the clear methods call it only
     * for attributes whose value was non-null, and always with CLIENT as the source. It runs while
     * the userData lock is held.
     */
    var onUserAttributeRemoved: (
        attributeName: String,
        source: PLYUserAttributeSource
    ) -> Unit = { _, _ -> }

    /**
     * Runs the blocking file read on the IO dispatcher and returns once userData has been
     * replaced, or kept when the file is missing or unreadable.
     */
    suspend fun loadUserData() = withContext(Dispatchers.IO) {
        loadUserDataFromFile()
    }

    /**
     * Cancels every coroutine still under the current job, including a pending save, then installs
     * a fresh SupervisorJob so that job refers to a live job afterwards.
     */
    fun close() {
        _job.cancel()
        _job = SupervisorJob()
    }


    // User Attributes
    fun getUserAttribute(
        key: String
    ): Any? {
        // Returns null both when no attribute has the key and when the stored value unwraps to
        // null.
        synchronized(userData) {
            return userData.userAttributes.find { it.key == key }?.value?.value()
        }
    }

    /**
     * Attributes whose value unwraps to null are left out, so the map holds only set values.
     */
    fun getUserAttributes(): Map<String, Any> {
        synchronized(userData) {
            return userData.userAttributes
                .mapNotNull { attribute -> attribute.value.value()?.let { attribute.key to it } }
                .toMap()
        }
    }

    /**
     * Fire-and-forget: the result of the privacy and configuration checks is dropped, and the
     * change happens later on the coroutine.
     */
    fun setUserAttribute(
        key: String,
        value: PLYUserAttributeValue,
        processingLegalBasis: PLYDataProcessingLegalBasis = PLYDataProcessingLegalBasis.OPTIONAL,
        source: PLYUserAttributeSource = PLYUserAttributeSource.CLIENT
    ) {
        launch {
            setUserAttributeInternal(key, value, processingLegalBasis, source)
        }
    }

    suspend fun setUserAttributeInternal(
        key: String,
        value: PLYUserAttributeValue,
        processingLegalBasis: PLYDataProcessingLegalBasis = PLYDataProcessingLegalBasis.OPTIONAL,
        source: PLYUserAttributeSource = PLYUserAttributeSource.CLIENT
    ): Boolean {
        // Only the OPTIONAL legal basis is subject to the privacy gate; any other basis skips this
        // check.
        if (processingLegalBasis == PLYDataProcessingLegalBasis.OPTIONAL
            && PortHolder.storageDependencies.privacyGates.disallowUserAttributes()) {
            PortHolder.loggerPort.log("User attribute $key cannot be set with legal basis ${processingLegalBasis.name} based on dataProcessingPurposes disabled",
                IllegalStateException("Privacy dataProcessingPurposes ${PortHolder.storageDependencies.privacyGates.dataProcessingPurposes} disallow registering user attribute with consent legal basis"),
                LogLevel.WARN)
            // Returning before ensureConfigured means a gated call never triggers configuration.
            return false
        }
        // Configuration may suspend; if it fails, nothing is stored.
        if (!ensureConfigured()) return false
        synchronized(userData) {
            // Look if an attribute with the given key exists
            val existingAttribute = userData.userAttributes.find { it.key == key }
            // Removing and then adding keeps one entry per key and moves the updated attribute to
            // the end of the list.
            if (existingAttribute != null) {
                userData.userAttributes.remove(existingAttribute)
            }

            userData.userAttributes.add(
                PLYUserAttribute(
                    key,
                    value,
                    processingLegalBasis
                )
            )
            // The callback is skipped when the value unwraps to null, though the attribute is
            // still stored and saved.
            value.value()?.let {
                onUserAttributeSet(key, value.type(), it, source)
            }
        }

        // save runs after the lock is released and only schedules the write.
        save()
        return true
    }

    fun removeUserAttribute(
        key: String, source: PLYUserAttributeSource = PLYUserAttributeSource.CLIENT
    ) {
        launch {
            removeUserAttributeInternal(key, source)
        }
    }

    suspend fun removeUserAttributeInternal(
        key: String, source: PLYUserAttributeSource = PLYUserAttributeSource.CLIENT
    ): Boolean {
        // Fails only when configuration fails; a missing key still yields true.
        if (!ensureConfigured()) return false

        var removed = false
        synchronized(userData) {
            userData
                .userAttributes
                .find { it.key == key }
                ?.let {
                    // find removes at most the first entry with this key.
                    userData.userAttributes.remove(it)
                    onUserAttributeRemoved(it.key, source)
                    removed = true
                }
        }
        // The file is written only when something was removed.
        if (removed) {
            save()
        }
        return true
    }

    fun clearUserAttributes() {
        launch {
            clearUserAttributesInternal()
        }
    }

    /**
     * Blocking variant with no configuration check that runs on the caller's thread; it returns
     * without saving when there is nothing to clear.
     */
    fun clearUserAttributesSync() {
        synchronized(userData) {
            if (userData.userAttributes.isEmpty()) {
                return
            }
            // The list is copied before clearing so the callbacks can still be called for the
            // removed entries.
            val attributes = userData.userAttributes.toList()
            userData.userAttributes.clear()
            attributes.forEach { attribute ->
                // We only purge if the attribute was set
                attribute.value.value()?.let {
                    onUserAttributeRemoved(attribute.key, PLYUserAttributeSource.CLIENT)
                }
            }
        }
        save()
    }

    suspend fun clearUserAttributesInternal(): Boolean {
        // Same as clearUserAttributesSync, but gated on configuration and reporting the result; an
        // empty list returns true without writing.
        if (!ensureConfigured()) return false
        synchronized(userData) {
            if (userData.userAttributes.isEmpty()) {
                return true
            }
            val attributes = userData.userAttributes.toList()
            userData.userAttributes.clear()
            for (attribute in attributes) {
                // We only purge if the attribute was set
                attribute.value.value()?.let {
                    onUserAttributeRemoved(attribute.key, PLYUserAttributeSource.CLIENT)
                }
            }
        }
        save()
        return true
    }

    /**
     * Processes every entry even after one fails, so earlier keys stay stored, and the result is
     * true only when each entry succeeded. Entries are stored one by one, each with its own save
     * call.
     */
    suspend fun setUserAttributesInternal(
        map: Map<String, Any>,
        processingLegalBasis: PLYDataProcessingLegalBasis = PLYDataProcessingLegalBasis.OPTIONAL
    ): Boolean {
        var result = true
        for ((key, value) in map) {
            // The branches test the runtime class, so a boxed Int matches the Int branch, while a
            // Long or a Double matches none of them and reaches the else branch, which fails.
            val attributeResult = when {
                value is String -> setUserAttributeInternal(
                    key,
                    PLYUserAttributeValue.StringValue(value),
                    processingLegalBasis
                )

                value is Int -> setUserAttributeInternal(
                    key,
                    PLYUserAttributeValue.IntValue(value),
                    processingLegalBasis
                )

                value is Float -> setUserAttributeInternal(
                    key,
                    PLYUserAttributeValue.FloatValue(value),
                    processingLegalBasis
                )

                value is Boolean -> setUserAttributeInternal(
                    key,
                    PLYUserAttributeValue.BooleanValue(value),
                    processingLegalBasis
                )

                // A java.util.Date is stored as the ISO 8601 string produced by DateUtils.
                value is Date -> setUserAttributeInternal(
                    key,
                    PLYUserAttributeValue.DateValue(DateUtils.toISO8601(value)),
                    processingLegalBasis
                )

                // Only object arrays reach here; primitive arrays such as IntArray are not
                // Array<*> and fall through to the else branch.
                value is Array<*> -> {
                    // The array's component class picks the element type: arrayOf(1, 2) is an
                    // Integer[] and becomes IntArrayValue, while an Array<Any> holding strings has
                    // component Object and yields false.
                    when (value.javaClass.componentType) {
                        // castArrayValues returning null, because of a null or mistyped element,
                        // makes this entry fail.
                        String::class.java -> castArrayValues<String>(value)?.let { values ->
                            setUserAttributeInternal(
                                key,
                                PLYUserAttributeValue.StringArrayValue(values),
                                processingLegalBasis
                            )
                        } ?: false

                        Integer::class.java -> castArrayValues<Int>(value)?.let { values ->
                            setUserAttributeInternal(
                                key,
                                PLYUserAttributeValue.IntArrayValue(values),
                                processingLegalBasis
                            )
                        } ?: false

                        java.lang.Float::class.java -> castArrayValues<Float>(value)?.let { values ->
                            setUserAttributeInternal(
                                key,
                                PLYUserAttributeValue.FloatArrayValue(values),
                                processingLegalBasis
                            )
                        } ?: false

                        java.lang.Boolean::class.java -> castArrayValues<Boolean>(value)?.let { values ->
                            setUserAttributeInternal(
                                key,
                                PLYUserAttributeValue.BooleanArrayValue(values),
                                processingLegalBasis
                            )
                        } ?: false


                        else -> false
                    }
                }

                // Instant is accepted only from API 26, where java.time is available; on older
                // versions this condition is false and the value reaches the else branch.
                // Instant.toString gives an ISO-8601 UTC form.
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && value is Instant -> {
                    setUserAttributeInternal(
                        key,
                        PLYUserAttributeValue.InstantValue(value.toString()),
                        processingLegalBasis
                    )
                }

                else -> {
                    // Unsupported types are logged and counted as a failure rather than thrown.
                    PortHolder.loggerPort.log(
                        "Only the following object types are supported: String, Int, Float, Boolean, Date, Instant, and Array",
                        null,
                        LogLevel.WARN
                    )
                    false
                }
            }

            if (!attributeResult) {
                result = false
            }
        }
        return result
    }

    /**
     * Returns the elements as a List<T> only if every element is a non-null T. For
     * arrayOf<String?>("a", null), filterIsInstance keeps 1 of the 2 elements, the sizes differ,
     * and null is returned.
     */
    private inline fun <reified T> castArrayValues(values: Array<*>): List<T>? {
        val result = values.filterIsInstance<T>()
        return if (result.size == values.size) {
            result
        } else {
            null
        }
    }

    /**
     * Adds value (default 1) to an integer attribute, treating a missing attribute as 0.
     */
    suspend fun incrementUserAttributeInternal(
        key: String, value: Int = 1,
        processingLegalBasis: PLYDataProcessingLegalBasis = PLYDataProcessingLegalBasis.OPTIONAL
    ): Boolean {
        return adjustUserAttributeInternal(key, value, processingLegalBasis)
    }

    suspend fun decrementUserAttributeInternal(
        key: String, value: Int = 1,
        processingLegalBasis: PLYDataProcessingLegalBasis = PLYDataProcessingLegalBasis.OPTIONAL
    ): Boolean {
        // The amount is negated here so both directions share one implementation: decrementing by
        // 2 passes -2.
        return adjustUserAttributeInternal(key, -value, processingLegalBasis)
    }

    private suspend fun adjustUserAttributeInternal(
        key: String, deltaInt: Int, processingLegalBasis: PLYDataProcessingLegalBasis
    ): Boolean {
        // Unlike setUserAttributeInternal, a gated call returns false without logging.
        if (processingLegalBasis == PLYDataProcessingLegalBasis.OPTIONAL && PortHolder.storageDependencies.privacyGates.disallowUserAttributes()) return false
        if (!ensureConfigured()) return false

        val newAttribute = synchronized(userData) {
            val existing = userData.userAttributes.find { it.key == key }
            // An absent attribute, or one whose value unwraps to null, counts as 0; any non-Int
            // value aborts.
            val currentValue = when (val finalValue = existing?.value?.value()) {
                is Int -> finalValue
                null -> 0
                else -> {
                    PortHolder.loggerPort.e("The user attribute $key is not an integer")
                    // Returns from adjustUserAttributeInternal itself through the inline
                    // synchronized block, releasing the lock with nothing changed or saved.
                    return false
                }
            }

            // Example: a stored 5 with deltaInt -2 gives IntValue(3). Int addition wraps, so
            // Int.MAX_VALUE plus 1 stores Int.MIN_VALUE. The new attribute takes the legal basis
            // of this call, not the previous one.
            val updatedAttribute = PLYUserAttribute(
                key,
                PLYUserAttributeValue.IntValue(currentValue + deltaInt),
                processingLegalBasis,
            )
            // removeAll drops every entry with this key, and the updated one is then appended at
            // the end.
            userData.userAttributes.removeAll { it.key == key }
            userData.userAttributes.add(updatedAttribute)
            updatedAttribute
        }

        // The callback runs after the lock is released, unlike in setUserAttributeInternal.
        newAttribute.value.value()?.let { value ->
            onUserAttributeSet(
                key,
                newAttribute.value.type(),
                value,
                PLYUserAttributeSource.CLIENT
            )
        }

        save()
        return true
    }

    /**
     * Binds a reference string to a plan, and optionally to one of that plan's offers, given by
     * vendor ids; the public ids are what is stored.
     */
    suspend fun setDynamicOffering(
        reference: String, planVendorId: String, offerVendorId: String? = null
    ): Boolean {
        // Checks run in this order: blank reference, configuration, plan lookup, offer lookup,
        // then the size limit. The first failure is logged and returns false.
        if (reference.isBlank()) {
            PortHolder.loggerPort.e("Failed to set dynamic offering for reference $reference: reference is empty.")
            return false
        }
        if (!ensureConfigured()) return false

        // planIdentifiers is called with false, and the plan is matched by its vendorId.
        val plan = PortHolder.storageDependencies.planIdentifiers(false).find { it.vendorId == planVendorId }
        val planId = plan?.publicId
        // A plan with no publicId fails the same way as an unknown vendor id.
        if (planId == null) {
            PortHolder.loggerPort.e("Failed to set dynamic offering for reference $reference: $planVendorId does not correspond to any plan.")
            return false
        }

        val offer = if (offerVendorId != null) {
            plan?.offers?.find { it.vendorId == offerVendorId } } else null
        // When no offerVendorId is given, offer stays null and the offering stores a null offer
        // id.
        if (offerVendorId != null && offer == null) {
            PortHolder.loggerPort.e("Failed to set dynamic offering for reference $reference: $offerVendorId don't correspond to any promo offer of plan $planVendorId.")
            return false
        }

        synchronized(userData) {
            // The limit applies only to new references. With a limit of 3 and three stored
            // references, a fourth new reference fails, while rebinding one of the existing three
            // replaces it.
            val isNewReference = !userData.offerings.containsKey(reference)

            if (isNewReference && userData.offerings.size >= PortHolder.storageDependencies.offeringMaxNumber) {
                PortHolder.loggerPort.e("Failed to set dynamic offering for reference $reference: max number of dynamic offerings reached.")
                return false
            }

            // Keyed by reference, so the map never holds two offerings for one reference.
            userData
                .offerings[reference] = PLYDynamicOffering(offer?.publicId, planId, reference)
        }

        save()
        return true
    }

    /**
     * Translates the stored public ids back to vendor ids using the current plan list.
     */
    suspend fun getDynamicOfferings(): List<PLYDynamicOffering> {
        if (!ensureConfigured()) return listOf()
        val plans = PortHolder.storageDependencies.planIdentifiers(false)
        return synchronized(userData) {
            userData.offerings.values.map { offering ->
                val plan = plans.find { it.publicId == offering.planId }
                val offer = offering.offerId?.let { id -> plan?.offers?.find { it.publicId == id } }
                // A plan that is no longer listed yields an empty planId, and an offer that can't
                // be found yields a null offerId. copy returns a new object, so the stored entry
                // keeps its public ids.
                offering.copy(offerId = offer?.vendorId, planId = plan?.vendorId ?: "")
            }
        }
    }

    /**
     * Returns the stored entries with their public ids, copied into a new list under the lock,
     * without requiring configuration.
     */
    fun getInternalDynamicOfferings(): List<PLYDynamicOffering> {
        return synchronized(userData) { userData.offerings.values.toList() }
    }

    fun removeDynamicOffering(reference: String) {
        // The file is rewritten even when the reference was not present.
        synchronized(userData) { userData.offerings.remove(reference) }
        save()
    }

    fun clearDynamicOfferings() {
        // Unlike clearScreens and clearPlacements, this saves even when the map was already empty.
        synchronized(userData) { userData.offerings.clear() }
        save()
    }

    fun getScreenEntity(screenId: String): PLYScreenEntity? {
        synchronized(userData) { return userData.screens[screenId] }
    }

    fun setScreenEntity(screen: PLYScreenEntity) {
        // Keyed by internalId, so an existing entry with that id is replaced; this path does not
        // check the screens privacy gate.
        synchronized(userData) { userData.screens[screen.internalId] = screen }
        save()
    }

    fun clearScreens() {
        synchronized(userData) {
           // Returning early skips the write when there is nothing to clear.
           if (userData.screens.isEmpty()) {
                return
            }

            userData.screens.clear()
        }
        save()
    }

    fun clearPlacements() {
        synchronized(userData) {
            if (userData.placements.isEmpty()) {
                return
            }

            userData.placements.clear()
        }
        save()
    }

    // Upsert placement & screen to update the last displayed date & update related AB tests
    fun onPresentationDisplayed(facts: PLYEventFacts, currentDate: String) {
        // One lock covers the AB test, screen and placement upserts, so readers see all three
        // updated together.
        synchronized(userData) {
            // AB tests are not checked against any privacy gate: an existing entry is updated and
            // a missing one is created from the facts.
            facts.internalAbTestId?.let { testId ->
                val abTest = userData.abTests[testId]
                userData.abTests[testId] = abTest
                    ?.let { PLYABTestEntity.updateABTest(it, facts, currentDate) }
                    ?: PLYABTestEntity.newAbTest(facts, currentDate)
            }
            // When the screens gate blocks, takeIf yields null and the same "presentation id is
            // null" log is written as for a missing id.
            facts
                .internalPresentationId
                ?.takeIf { !PortHolder.storageDependencies.privacyGates.disallowScreens() }
                ?.let { presentationId ->
                    val screen = userData.screens[presentationId]
                    // The session count is read once per event and passed to both the update path
                    // and the create path.
                    val appSessions = PortHolder.storageDependencies.numberOfAppSessions
                    userData.screens[presentationId] = screen
                        ?.let {
                            PLYScreenEntity.updatedScreenEntityFromEvent(
                                it,
                                facts,
                                currentDate,
                                appSessions,
                            )
                        }
                        ?: PLYScreenEntity.newScreenEntityFromEvent(
                            facts,
                            currentDate,
                            appSessions,
                        )
                }
                ?: PortHolder.loggerPort
                    .internalLog("Failed to upsert screen entity for viewing: event's presentation id is null.")

            // Placements follow the same upsert as screens, but under their own gate and without a
            // session count.
            facts
                .internalPlacementId
                ?.takeIf { !PortHolder.storageDependencies.privacyGates.disallowPlacements() }
                ?.let { placementId ->
                    val placement = userData.placements[placementId]
                    userData.placements[placementId] = placement
                        ?.let {
                            PLYPlacementEntity.updatedPlacementEntityFromEvent(
                                it,
                                facts,
                                currentDate
                            )
                        }
                        ?: PLYPlacementEntity.newPlacementEntityFromEvent(
                            facts,
                            currentDate
                        )
                }
                ?: PortHolder.loggerPort
                    .internalLog("Failed to upsert placement entity for viewing: event's placement id is null.")
        }
        // Saved once after all three upserts, even when the facts carried none of the ids.
        save()
    }

    /**
     * Only entities that already exist are updated: a closed event never creates a screen or a
     * placement, and it leaves AB tests alone.
     */
    fun onPresentationClosed(facts: PLYEventFacts, currentDate: String) {
        synchronized(userData) {
            facts
                .internalPresentationId
                ?.takeIf { !PortHolder.storageDependencies.privacyGates.disallowScreens() }
                ?.let { presentationId ->
                    userData
                        .screens[presentationId]
                        ?.let {
                            // Passes the session count read at this moment.
                            userData.screens[presentationId] =
                                PLYScreenEntity.updatedScreenEntityFromEvent(
                                    it,
                                    facts,
                                    currentDate,
                                    PortHolder.storageDependencies.numberOfAppSessions
                                )
                        }
                        ?: PortHolder.loggerPort
                            .internalLog("Failed to update screen entity for dismissal: couldn't find an existing screen entity with presentation id: $presentationId.")
                }
                ?: PortHolder.loggerPort
                    .internalLog("Failed to update screen entity for dismissal: event's presentation id is null.")

            facts
                .internalPlacementId
                ?.takeIf { !PortHolder.storageDependencies.privacyGates.disallowPlacements() }
                ?.let { placementId ->
                    userData
                        .placements[placementId]
                        ?.let {
                            userData.placements[placementId] =
                                PLYPlacementEntity.updatedPlacementEntityFromEvent(
                                    it,
                                    facts,
                                    currentDate
                                )
                        }
                        ?: PortHolder.loggerPort
                            .internalLog("Failed to update placement entity for dismissal: couldn't find an existing placement entity with placement id: $placementId.")
                }
                ?: PortHolder.loggerPort
                    .internalLog("Failed to update placement entity for dismissal: event's placement id is null.")
        }

        save()
    }

    /**
     * Records a conversion on the screen and, when a placement id is given, on the placement.
     */
    fun updateConvertedScreenEntity(
        presentationId: String,
        placementId: String?,
        currentDate: String
    ) {
        synchronized(userData) {
            // takeIf runs on the found screen, so a blocked gate and a missing screen both end in
            // the "couldn't find" log.
            userData.screens[presentationId]?.takeIf { !PortHolder.storageDependencies.privacyGates.disallowScreens() }
                ?.let {
                    // The plus operator adds currentDate to convertedDates, and the copied entity
                    // replaces the old one.
                    userData.screens[presentationId] =
                        it.copy(convertedDates = it.convertedDates + currentDate)
                }
                ?: PortHolder.loggerPort.internalLog("Failed to update screen entity for conversion: couldn't find an existing screen entity with presentation id: $presentationId.")

            // A null placementId and a blocked placements gate both end in the "placement id is
            // null" log.
            placementId?.takeIf { !PortHolder.storageDependencies.privacyGates.disallowPlacements() }
                ?.let {
                    // A placement keeps only its last converted date, which overwrites any earlier
                    // one.
                    userData.placements[it]
                        ?.let { placement ->
                            userData
                                .placements[it] = placement
                                .copy(lastConvertedDate = currentDate)
                        }
                        ?: PortHolder.loggerPort.internalLog("Failed to update placement entity for conversion: couldn't find an existing placement entity with placement id: $placementId.")
                }
                ?: PortHolder.loggerPort.internalLog("Failed to update placement entity for conversion: placement id is null.")
        }

        save()
    }

    /**
     * Returns the stored entity without checking the campaigns gate.
     */
    fun getCampaignEntity(campaignId: String): PLYCampaignEntity? {
        synchronized(userData) { return userData.campaigns[campaignId] }
    }

    fun setCampaignEntity(campaign: PLYCampaignEntity) {
        // When campaigns are disallowed, nothing is stored and the call is logged with an
        // IllegalStateException.
        if (PortHolder.storageDependencies.privacyGates.disallowCampaigns()) {
            PortHolder.loggerPort.log(
                "Failed to upsert campaign entity for viewing: campaigns are disabled.",
                IllegalStateException("Campaign was displayed but campaigns are disabled from Privacy dataProcessingPurposes")
            )
            return
        }

        // Keyed by internalCampaignId, replacing any existing entry.
        synchronized(userData) { userData.campaigns[campaign.internalCampaignId] = campaign }
        save()
    }

    fun onCampaignDisplayed(
        facts: PLYEventFacts,
        currentDate: String
    ) {
        // Same gate as setCampaignEntity, checked before the lock is taken.
        if (PortHolder.storageDependencies.privacyGates.disallowCampaigns()) {
            PortHolder.loggerPort.log(
                "Failed to upsert campaign entity for viewing: campaigns are disabled.",
                IllegalStateException("Campaign was displayed but campaigns are disabled from Privacy dataProcessingPurposes")
            )
            return
        }
        facts
            .internalCampaignId
            ?.let {
                // Updates the existing campaign entity from the event or creates a new one, using
                // the session count read under the lock.
                synchronized(userData) {
                    val appSessions = PortHolder.storageDependencies.numberOfAppSessions
                    val campaignEntity =
                        userData
                            .campaigns[it]
                            ?.let { userCampaign ->
                                PLYCampaignEntity
                                    .updatedCampaignEntityFromEvent(
                                        userCampaign,
                                        facts,
                                        currentDate,
                                        appSessions,
                                    )
                            }
                            ?: PLYCampaignEntity.newCampaignEntityFromEvent(
                                facts,
                                currentDate,
                                appSessions,
                            )
                    userData.campaigns[it] = campaignEntity
                }
                // Only this branch saves; a null campaign id is logged and writes nothing.
                save()
            }
            ?: PortHolder
                .loggerPort
                .internalLog("Failed to upsert campaign entity for viewing: campaignId is null.")
    }

    /**
     * Skips the write when there are no campaigns.
     */
    fun clearCampaigns() {
        synchronized(userData) {
            if (userData.campaigns.isEmpty()) {
                return
            }
            userData.campaigns.clear()
        }
        save()
    }

    /**
     * Cheap check first; only when not configured does it call configure, whose Boolean result is
     * returned as is.
     */
    suspend fun ensureConfigured(): Boolean {
        if (PortHolder.storageDependencies.isConfigured()) {
            return true
        }
        return PortHolder.storageDependencies.configure()
    }

    /**
     * Replaces userData with the file's content when the file is there. A file that can't be read
     * is logged and the current data is kept.
     */
    private fun loadUserDataFromFile() {
        // The file path is folder/user_data.json. A missing file leaves userData unchanged, so the
        // empty default stays.
        val file = File(folder, FILE_NAME)
        if (!file.exists()) return
        // Decoding replaces the reference in one assignment. On a read or parse error the old data
        // stays and the error is logged at ERROR level.
        runCatching { Json.decodeFromString(PLYUserData.serializer(), file.readText()) }
            .onSuccess { userData = it }
            .onFailure { PortHolder.loggerPort.internalLog("Reading $FILE_NAME failed", it, LogLevel.ERROR) }
    }

    /**
     * Writes a snapshot taken under the userData lock. Writes are serialized on this object.
     */
    private fun saveUserDataToFile() {
        // Any exception from encoding, creating the folder or writing is caught and logged, and
        // the in-memory data is not affected.
        runCatching {
            // The JSON string is built under the userData lock so the snapshot is consistent, and
            // that lock is released before the disk I/O.
            val content = userData.let { synchronized(it) { Json.encodeToString(PLYUserData.serializer(), it) } }
            synchronized(this) {
                // mkdirs creates the folder and any missing parents on the first write.
                if (!folder.exists()) folder.mkdirs()
                // writeText replaces the whole file content on each write.
                File(folder, FILE_NAME).writeText(content)
            }
        }.onFailure { PortHolder.loggerPort.internalLog("Saving $FILE_NAME failed", it, LogLevel.ERROR) }
    }

    /**
     * Coalesces writes. Cancelling the previous job drops it if it has not started yet, and the
     * new job encodes userData when it runs, so the latest state is what gets written. A write
     * that is already running has no suspension point and completes.
     */
    @VisibleForTesting
    fun save() {
        saveJob?.cancel()
        // Runs on the IO dispatcher, so callers on any thread return at once.
        saveJob = launch(Dispatchers.IO) {
            saveUserDataToFile()
        }
    }

    /**
     * Moves AB tests that were stored inside placements into the top-level abTests map. It acts
     * only when abTests is still empty and at least one placement holds tests, so later calls find
     * abTests filled and do nothing.
     */
    fun migrateAbTests() {
        var needsSave = false
        synchronized(userData) {
            val placementABTests =
                userData.placements.values.flatMap { it.abTests }
            // Example: placement P with tests A and B becomes P with an empty list, and abTests
            // becomes {A, B} keyed by internalId; when ids repeat, the last one is kept.
            if (userData.abTests.isEmpty() && placementABTests.isNotEmpty()) {
                // The migrated maps are copied into the current instance, not swapped in, so a
                // thread waiting on its lock goes on with the same object that it locked.
                val migrated = userData.copy(
                    placements = userData.placements.values
                        .map {
                            it.copy(abTests = emptyList())
                        }
                        .associateBy { it.internalId }
                        .toMutableMap(),
                    abTests = userData.placements.values
                        .flatMap { it.abTests }
                        .associateBy { it.internalId }
                        .toMutableMap()
                )
                // Clear followed by putAll rewrites the placement map in place, with placements
                // re-keyed by their internalId.
                userData.placements.clear()
                userData.placements.putAll(migrated.placements)
                // abTests was empty, so putAll leaves it holding exactly the migrated tests.
                userData.abTests.putAll(migrated.abTests)
                needsSave = true
            }
        }

        // Saving happens after the lock is released, and only when a migration took place.
        if (needsSave) {
            save()
        }
    }
}
