/*
 * Converts Value objects to and from JSON by way of a JsonElement tree, handing the conversion to
 * valueToJsonElement and toValue rather than encoding fields one by one. Both directions work only
 * with the kotlinx Json format, and any other encoder or decoder throws IllegalStateException.
 */
package io.ralraro.studio.internal.core.studio.dto.mock

import io.ralraro.core.utilities.toValue
import io.ralraro.core.utilities.valueToJsonElement
import io.ralraro.core.value.Value
import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.descriptors.buildClassSerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.json.JsonDecoder
import kotlinx.serialization.json.JsonEncoder

object ValueJsonSerializer : KSerializer<Value> {
    /**
     * The descriptor lists no elements, because the whole JsonElement is written or read in one
     * call.
     */
    override val descriptor: SerialDescriptor = buildClassSerialDescriptor("Value")

    override fun serialize(encoder: Encoder, value: Value) {
        val jsonEncoder = encoder as? JsonEncoder
            ?: throw IllegalStateException("Can only be used with Json format")

        jsonEncoder.encodeJsonElement(valueToJsonElement(value))
    }

    override fun deserialize(decoder: Decoder): Value {
        val jsonDecoder = decoder as? JsonDecoder
            ?: throw IllegalStateException("Can only be used with Json format")

        return toValue(jsonDecoder.decodeJsonElement())
    }
}
