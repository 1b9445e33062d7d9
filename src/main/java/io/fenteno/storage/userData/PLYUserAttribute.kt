/*
 * Models a stored user attribute as a key, a typed value and the legal basis under which it is
 * kept. The values form a sealed, serializable hierarchy. In JSON each subclass is tagged by its
 * SerialName, and decoding picks the subclass from that tag, so stored data depends on those
 * names. type() reduces the subclasses to the kinds in PLYUserAttributeType.
 */
package io.fenteno.storage.userData

import io.fenteno.ext.PLYDataProcessingLegalBasis
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * One entry of PLYUserData.userAttributes; processingLegalBasis decides whether the privacy gates
 * apply to it.
 */
@Serializable
data class PLYUserAttribute(
    val key: String,
    val value: PLYUserAttributeValue,
    val processingLegalBasis: PLYDataProcessingLegalBasis,
)

/**
 * The kinds type() reports; DATE covers both DateValue and InstantValue, so ten value classes map
 * to nine kinds.
 */
enum class PLYUserAttributeType {
    STRING,
    INT,
    FLOAT,
    BOOLEAN,
    DATE,
    STRING_ARRAY,
    INT_ARRAY,
    FLOAT_ARRAY,
    BOOLEAN_ARRAY,
}

/**
 * CLIENT is the only source declared.
 */
enum class PLYUserAttributeSource {
    CLIENT,
}

/**
 * A user attribute's value: value() gives what it holds, type() its kind. Dates and instants are
 * held as ISO 8601 strings; an instant is a DATE.
 */
@Serializable
sealed class PLYUserAttributeValue {
    /**
     * Each subclass narrows this to its own Kotlin type; the array kinds hold Lists, not arrays.
     */
    abstract val value: Any

    fun value(): Any? = value

    /**
     * An exhaustive when over the sealed subclasses, so a new subclass won't compile until it is
     * mapped here.
     */
    fun type() = when (this) {
        is StringValue -> PLYUserAttributeType.STRING
        is IntValue -> PLYUserAttributeType.INT
        is FloatValue -> PLYUserAttributeType.FLOAT
        is BooleanValue -> PLYUserAttributeType.BOOLEAN
        is DateValue -> PLYUserAttributeType.DATE
        is InstantValue -> PLYUserAttributeType.DATE
        is StringArrayValue -> PLYUserAttributeType.STRING_ARRAY
        is IntArrayValue -> PLYUserAttributeType.INT_ARRAY
        is FloatArrayValue -> PLYUserAttributeType.FLOAT_ARRAY
        is BooleanArrayValue -> PLYUserAttributeType.BOOLEAN_ARRAY
    }

    /**
     * These SerialName strings are written to JSON as type tags, so renaming one stops stored
     * attributes of that kind from decoding.
     */
    @Serializable
    @SerialName("string")
    data class StringValue(override val value: String) : PLYUserAttributeValue()

    @Serializable
    @SerialName("int")
    data class IntValue(override val value: Int) : PLYUserAttributeValue()

    @Serializable
    @SerialName("float")
    data class FloatValue(override val value: Float) : PLYUserAttributeValue()

    @Serializable
    @SerialName("boolean")
    data class BooleanValue(override val value: Boolean) : PLYUserAttributeValue()

    /**
     * DateValue and InstantValue both hold ISO 8601 text but keep separate tags, so a reload
     * restores which of the two was stored.
     */
    @Serializable
    @SerialName("date")
    data class DateValue(override val value: String) : PLYUserAttributeValue()

    @Serializable
    @SerialName("instant")
    data class InstantValue(override val value: String) : PLYUserAttributeValue()

    @Serializable
    @SerialName("string_array")
    data class StringArrayValue(override val value: List<String>) : PLYUserAttributeValue()

    @Serializable
    @SerialName("int_array")
    data class IntArrayValue(override val value: List<Int>) : PLYUserAttributeValue()

    @Serializable
    @SerialName("float_array")
    data class FloatArrayValue(override val value: List<Float>) : PLYUserAttributeValue()

    @Serializable
    @SerialName("boolean_array")
    data class BooleanArrayValue(override val value: List<Boolean>) : PLYUserAttributeValue()
}
