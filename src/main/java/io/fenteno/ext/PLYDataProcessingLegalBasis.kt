package io.fenteno.ext

/**
 * Legal basis of a stored value. Only OPTIONAL is subject to the privacy gates.
 */
enum class PLYDataProcessingLegalBasis {
    OPTIONAL,
    ESSENTIAL,
}
