package io.fenteno.storage

import android.content.Context
import android.os.Build
import androidx.core.content.edit
import io.fenteno.common.urlEncode
import java.util.UUID

/**
 * Every persistence call goes through getPreferences(), so with a null context all writes are
 * skipped and reads fall back to their defaults, leaving only in-memory state.
 */
internal class PLYStorage(private val context: Context?) {

    companion object {
        private const val PREFERENCES_NAME = "io.fenteno.preferences"

        private const val KEY_DEVICE_ID = "pref_device_id"
        private const val KEY_ANONYMOUS_USER_ID = "pref_anonymous_user_id"
        private const val KEY_VENDOR_USER_ID = "pref_vendor_user_id"
        private const val KEY_TRACKED_EVENTS = "pref_tracked_events"
        private const val KEY_HAS_PURCHASED = "pref_has_purchased"
        private const val KEY_CLIENT_VERSION_CODE = "pref_client_version_code"
        private const val KEY_CONTENT_IDS = "pref_content_ids"
        private const val KEY_PENDING_RECEIPTS = "pref_pending_receipts"
        private const val KEY_APP_INSTALLED_AT = "pref_app_installed_at"
        private const val KEY_USER_PROPERTIES = "pref_user_properties"
        private const val KEY_AUTO_IMPORT_DONE = "pref_auto_import_done"
        private const val KEY_AUTO_IMPORT_RETRY_COUNT = "pref_auto_import_retry_count"
        private const val KEY_AUTO_IMPORT_RETRY_DATE = "pref_auto_import_retry_date"
        private const val KEY_ACTIVE_TOKENS = "pref_active_tokens"
        private const val KEY_LAST_CALL_SUBSCRIPTION = "pref_last_call_subscription"
        private const val KEY_TIME_DRIFT = "pref_time_drift"
    }

    /**
     * This is null when context is null, which is why every call site uses a safe call.
     */
    private fun getPreferences() = context?.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE)

    private var deviceId: String? = null

    /**
     * Cached anonymous id, written under [anonymousUserIdLock]. @Volatile guarantees
     * visibility across threads on the unlocked fast path.
     */
    @Volatile
    private var anonymousUserId: String? = null

    /**
     * Serializes the read→create→write flow in [getAnonymousUserId] so two threads can't
     * each persist their own random UUID.
     */
    private val anonymousUserIdLock = Any()

    var vendorUserId: String? = null
        set(value) {
            field = value
            // saveVendorUserId may assign null back through this setter. The recursion stops after
            // one level because null is not empty.
            saveVendorUserId()
        }

    var vendorUserIdEncoded: String? = null

    private var trackedEvents: List<String>? = null

    var hasPurchased: Boolean = false
        set(value) {
            getPreferences()?.edit {
                putBoolean(KEY_HAS_PURCHASED, value)
            }
            field = value
        }

    var autoImportDone: Boolean = false
        set(value) {
            getPreferences()?.edit {
                putBoolean(KEY_AUTO_IMPORT_DONE, value)
            }
            field = value
        }

    /**
     * Persisted raw value of the last subscription call; `null` until first set.
     */
    var lastCallSubscription: String? = null
        set(value) {
            getPreferences()?.edit {
                putString(KEY_LAST_CALL_SUBSCRIPTION, value)
            }
            field = value
        }

    /**
     * Number of auto-import retry attempts. Persisted so the count survives process death.
     */
    var autoImportRetryCount: Int = 0
        set(value) {
            getPreferences()?.edit {
                putInt(KEY_AUTO_IMPORT_RETRY_COUNT, value)
            }
            field = value
        }

    /**
     * Persisted date associated with [autoImportRetryCount].
     */
    var autoImportRetryDate: String? = null
        set(value) {
            getPreferences()?.edit {
                putString(KEY_AUTO_IMPORT_RETRY_DATE, value)
            }
            field = value
        }

    private var appInstalledAt: String? = null

    /**
     * Drift between client clock and server clock, persisted across sessions.
     */
    private var timeDrift: Long = 0L

    init {
        // Assigning through the setter writes the loaded value back and normalizes a stored empty
        // string to null via saveVendorUserId.
        vendorUserId = getPreferences()?.getString(KEY_VENDOR_USER_ID, null)
        vendorUserIdEncoded = vendorUserId?.urlEncode()
        // Stored as a string set, so order and duplicates are lost across restarts.
        trackedEvents = getPreferences()?.getStringSet(KEY_TRACKED_EVENTS, null)?.toMutableList()
        hasPurchased = getPreferences()?.getBoolean(KEY_HAS_PURCHASED, false) ?: false
        autoImportDone = getPreferences()?.getBoolean(KEY_AUTO_IMPORT_DONE, false) ?: false
        autoImportRetryCount = getPreferences()?.getInt(KEY_AUTO_IMPORT_RETRY_COUNT, 0) ?: 0
        autoImportRetryDate = getPreferences()?.getString(KEY_AUTO_IMPORT_RETRY_DATE, null)
        lastCallSubscription = getPreferences()?.getString(KEY_LAST_CALL_SUBSCRIPTION, null)
    }

    fun getTrackedEvents(): List<String>? {
        return trackedEvents
    }

    /**
     * This changes memory only. Use saveTrackedEvents to persist.
     */
    fun setTrackedEvents(trackedEvents: List<String>?) {
        this.trackedEvents = trackedEvents
    }

    /**
     * This reads from preferences on every call rather than from appInstalledAt.
     */
    fun getAppInstalledAt(): String? {
        return getPreferences()?.getString(KEY_APP_INSTALLED_AT, null)
    }

    fun setAppInstalledAt(value: String?) {
        getPreferences()?.edit {
            putString(KEY_APP_INSTALLED_AT, value)
        }
        this.appInstalledAt = value
    }

    /**
     * The device values are URL-encoded once, when the instance is constructed.
     */
    var deviceVersion: String = Build.VERSION.RELEASE.urlEncode()
    var deviceModel: String = Build.MODEL.urlEncode()
    var deviceManufacturer: String = Build.MANUFACTURER.urlEncode()
    var deviceOsName = "ANDROID".urlEncode()

    /**
     * This reads from preferences on every call rather than from timeDrift. It returns 0 when
     * nothing is stored.
     */
    fun getTimeDrift(): Long {
        return getPreferences()?.getLong(KEY_TIME_DRIFT, 0L) ?: 0L
    }

    fun setTimeDrift(value: Long) {
        getPreferences()?.edit {
            putLong(KEY_TIME_DRIFT, value)
        }
        this.timeDrift = value
    }

    /**
     * Returns the anonymous user id, generating + persisting a fresh UUID on first call.
     *
     * Concurrency: the read→create→write flow is serialized on [anonymousUserIdLock] so two
     * threads can't each generate (and persist) a different UUID. After the first read, the
     * cached value is returned without locking via [anonymousUserId] (marked `@Volatile`).
     */
    fun getAnonymousUserId(): String {
        // This is the lock-free fast path once the id is cached. The volatile read makes a value
        // set under the lock visible here.
        anonymousUserId?.let { return it }
        return synchronized(anonymousUserIdLock) {
            anonymousUserId ?: run {
                // Without preferences a fresh UUID is created but not stored, so it stays stable
                // only for this instance via the cache.
                val stored = getPreferences()?.getString(KEY_ANONYMOUS_USER_ID, null) ?: run {
                    val random = UUID.randomUUID().toString()
                    getPreferences()?.edit { putString(KEY_ANONYMOUS_USER_ID, random) }
                    random
                }
                anonymousUserId = stored
                stored
            }
        }
    }

    /**
     * True when an anonymous id has already been persisted (cached or on disk). Does **not**
     * mint a new UUID.
     */
    fun hasAnonymousUserId(): Boolean {
        if (anonymousUserId != null) return true
        return getPreferences()?.getString(KEY_ANONYMOUS_USER_ID, null) != null
    }

    /**
     * Atomically persists [id] only when no anonymous id is stored yet, under
     * [anonymousUserIdLock]. When an id is already present locally, [id] is silently dropped;
     * an existing identity is never overwritten. Returns `true` when [id] was adopted,
     * `false` otherwise.
     */
    fun setAnonymousUserIdIfAbsent(id: String): Boolean {
        return synchronized(anonymousUserIdLock) {
            // hasAnonymousUserId takes no lock itself, so calling it here while holding the lock
            // is fine.
            if (hasAnonymousUserId()) return@synchronized false
            getPreferences()?.edit { putString(KEY_ANONYMOUS_USER_ID, id) }
            anonymousUserId = id
            true
        }
    }

    /**
     * Force-persist an anonymous id, overwriting any previously stored value.
     */
    fun setAnonymousUserId(id: String) {
        synchronized(anonymousUserIdLock) {
            getPreferences()?.edit { putString(KEY_ANONYMOUS_USER_ID, id) }
            anonymousUserId = id
        }
    }

    /**
     * The order is the cached value, then the stored value, then a new persisted UUID.
     */
    fun getDeviceId(): String {
        return deviceId ?: run {
            val newId = getPreferences()?.getString(KEY_DEVICE_ID, null) ?: run {
                val random = UUID.randomUUID().toString()
                getPreferences()?.edit { putString(KEY_DEVICE_ID, random) }
                random
            }
            this.deviceId = newId
            newId
        }
    }

    fun removeVendorUserId() {
        vendorUserId = null
    }

    fun saveVendorUserId() {
        // An empty id is never persisted. It becomes null, which also clears vendorUserIdEncoded.
        if (vendorUserId?.isEmpty() == true) {
            vendorUserId = null
        }
        vendorUserIdEncoded = vendorUserId?.urlEncode()
        getPreferences()?.edit {
            putString(KEY_VENDOR_USER_ID, vendorUserId)
        }
    }

    fun getClientVersionCode(): Long {
        return getPreferences()?.getLong(KEY_CLIENT_VERSION_CODE, 0L) ?: 0L
    }

    fun setClientVersionCode(code: Long) {
        getPreferences()?.edit {
            putLong(KEY_CLIENT_VERSION_CODE, code)
        }
    }

    /**
     * A null list leaves both the cached and stored events untouched.
     */
    fun saveTrackedEvents(events: List<String>?) {
        if (events != null) {
            trackedEvents = events.toMutableList()
            getPreferences()?.edit {
                putStringSet(KEY_TRACKED_EVENTS, events.toSet())
            }
        }
    }

    fun savePendingToken(token: String) {
        // The set returned by getStringSet must not be modified, so a copy is written. An already
        // present token skips the write.
        getPreferences()?.getStringSet(KEY_PENDING_RECEIPTS, emptySet())?.let {
            if (!it.contains(token)) {
                getPreferences()?.edit() {
                    putStringSet(KEY_PENDING_RECEIPTS, it.toMutableSet().apply { add(token) })
                }
            }
        }
    }

    fun getPendingTokens(): List<String> {
        return getPreferences()?.getStringSet(KEY_PENDING_RECEIPTS, emptySet())?.toList() ?: emptyList()
    }

    /**
     * This rewrites the set even when the token was absent.
     */
    fun removePendingToken(token: String) {
        val tokens = getPreferences()?.getStringSet(KEY_PENDING_RECEIPTS, emptySet()) ?: emptySet()
        getPreferences()?.edit() {
            putStringSet(KEY_PENDING_RECEIPTS, tokens.toMutableSet().apply { remove(token) })
        }
    }

    /**
     * Stores one "key=value" entry per key: an entry for the same key is replaced. A copy of the
     * stored set is written, as in savePendingToken.
     */
    fun saveUserAttribute(key: String, value: Any) {
        getPreferences()?.getStringSet(KEY_USER_PROPERTIES, emptySet())?.let {
            getPreferences()?.edit {
                putStringSet(
                    KEY_USER_PROPERTIES,
                    it.filterNot { entry -> entry.startsWith("$key=") }.toMutableSet().apply { add("$key=$value") }
                )
            }
        }
    }

    fun getActiveTokens(): List<String> {
        return getPreferences()?.getStringSet(KEY_ACTIVE_TOKENS, emptySet())?.toList() ?: emptyList()
    }

    /**
     * This replaces the whole stored set. For example, ["a", "a", "b"] is stored as {"a", "b"}.
     */
    fun saveActivePurchasesToken(tokens: List<String>) {
        getPreferences()?.edit {
            putStringSet(KEY_ACTIVE_TOKENS, tokens.toSet())
        }
    }

    /**
     * Only on-disk values are removed. Cached fields such as anonymousUserId, deviceId and
     * vendorUserId keep their values in this instance.
     */
    fun clear() {
        getPreferences()?.edit { clear() }
    }
}
