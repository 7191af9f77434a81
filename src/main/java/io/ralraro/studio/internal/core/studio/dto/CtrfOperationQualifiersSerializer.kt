package io.ralraro.studio.internal.core.studio.dto

import io.ralraro.reporter.ctrf.model.CtrfOperationQualifiers
import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

/**
 * Custom serializer for [CtrfOperationQualifiers] enum.
 *
 * This ensures that each enum value is serialized and deserialized
 * as a string, matching how Jackson handles the enum.
 *
 * @see CtrfOperationQualifiers
 */
object CtrfOperationQualifiersSerializer : KSerializer<CtrfOperationQualifiers> {
    /**
     * Declared as a primitive string so JSON carries a bare string, not an object.
     */
    override val descriptor: SerialDescriptor = PrimitiveSerialDescriptor("CtrfOperationQualifiers", PrimitiveKind.STRING)

    override fun serialize(encoder: Encoder, value: CtrfOperationQualifiers) {
        // Uses the YAML mapper's string form so the output matches the Jackson representation.
        encoder.encodeString(value.serializedEnumValue())
    }

    override fun deserialize(decoder: Decoder): CtrfOperationQualifiers {
        // Accepts only strings the Jackson mapper maps back to an enum constant; others fail
        // decoding.
        return decoder.decodeString().decodeEnumValue(CtrfOperationQualifiers::class.java)
    }
}
