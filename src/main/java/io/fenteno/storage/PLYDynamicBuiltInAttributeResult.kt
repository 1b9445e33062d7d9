package io.fenteno.storage

/**
 * How a dynamic built-in attribute write was resolved: stored, or skipped for one of
 * the listed reasons.
 */
internal enum class PLYDynamicBuiltInAttributeResult {
    /**
     * Only STORED means the value was kept; every other entry is a skip.
     */
    STORED,
    SKIPPED_INVALID_KEY,
    SKIPPED_LIMIT_REACHED,
    SKIPPED_PRIVACY,
    SKIPPED_STORAGE_UNAVAILABLE,
}
