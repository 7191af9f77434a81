package io.ralraro.studio.internal.core.studio.dto

import io.ralraro.reporter.ctrf.model.CtrfTestQualifiers
import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

/**
 * Custom serializer for [CtrfTestQualifiers] enum.
 *
 * Serializes enum values as strings, using the same representation the YAML mapper
 * produces. Also handles deserialization back to enum.
 *
 * Use with @Serializable(with = CtrfTestQualifiersSerializer::class) as needed.
 *
 * @see CtrfTestQualifiers for possible values.
 */
object CtrfTestQualifiersSerializer : KSerializer<CtrfTestQualifiers> {
    /**
     * A primitive string descriptor keeps each qualifier a bare string inside lists.
     */
    override val descriptor: SerialDescriptor = PrimitiveSerialDescriptor("CtrfTestQualifiers", PrimitiveKind.STRING)

    override fun serialize(encoder: Encoder, value: CtrfTestQualifiers) {
        // Encodes the same text Jackson would write, keeping both serializers in agreement.
        encoder.encodeString(value.serializedEnumValue())
    }

    override fun deserialize(decoder: Decoder): CtrfTestQualifiers {
        // Decoding goes through Jackson, so unknown strings fail there rather than in kotlinx.
        return decoder.decodeString().decodeEnumValue(CtrfTestQualifiers::class.java)
    }
}
