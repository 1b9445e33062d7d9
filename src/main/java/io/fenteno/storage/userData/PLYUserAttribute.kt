package io.fenteno.storage.userData

import io.fenteno.ext.PLYDataProcessingLegalBasis
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class PLYUserAttribute(
    val key: String,
    val value: PLYUserAttributeValue,
    val processingLegalBasis: PLYDataProcessingLegalBasis,
)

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

enum class PLYUserAttributeSource {
    CLIENT,
}

/**
 * A user attribute's value: value() gives what it holds, type() its kind. Dates and instants are
 * held as ISO 8601 strings; an instant is a DATE.
 */
@Serializable
sealed class PLYUserAttributeValue {
    abstract fun value(): Any?

    abstract fun type(): PLYUserAttributeType

    @Serializable
    @SerialName("string")
    data class StringValue(val value: String) : PLYUserAttributeValue() {
        override fun value() = value
        override fun type() = PLYUserAttributeType.STRING
    }

    @Serializable
    @SerialName("int")
    data class IntValue(val value: Int) : PLYUserAttributeValue() {
        override fun value() = value
        override fun type() = PLYUserAttributeType.INT
    }

    @Serializable
    @SerialName("float")
    data class FloatValue(val value: Float) : PLYUserAttributeValue() {
        override fun value() = value
        override fun type() = PLYUserAttributeType.FLOAT
    }

    @Serializable
    @SerialName("boolean")
    data class BooleanValue(val value: Boolean) : PLYUserAttributeValue() {
        override fun value() = value
        override fun type() = PLYUserAttributeType.BOOLEAN
    }

    @Serializable
    @SerialName("date")
    data class DateValue(val value: String) : PLYUserAttributeValue() {
        override fun value() = value
        override fun type() = PLYUserAttributeType.DATE
    }

    @Serializable
    @SerialName("instant")
    data class InstantValue(val value: String) : PLYUserAttributeValue() {
        override fun value() = value
        override fun type() = PLYUserAttributeType.DATE
    }

    @Serializable
    @SerialName("string_array")
    data class StringArrayValue(val value: List<String>) : PLYUserAttributeValue() {
        override fun value() = value
        override fun type() = PLYUserAttributeType.STRING_ARRAY
    }

    @Serializable
    @SerialName("int_array")
    data class IntArrayValue(val value: List<Int>) : PLYUserAttributeValue() {
        override fun value() = value
        override fun type() = PLYUserAttributeType.INT_ARRAY
    }

    @Serializable
    @SerialName("float_array")
    data class FloatArrayValue(val value: List<Float>) : PLYUserAttributeValue() {
        override fun value() = value
        override fun type() = PLYUserAttributeType.FLOAT_ARRAY
    }

    @Serializable
    @SerialName("boolean_array")
    data class BooleanArrayValue(val value: List<Boolean>) : PLYUserAttributeValue() {
        override fun value() = value
        override fun type() = PLYUserAttributeType.BOOLEAN_ARRAY
    }
}
