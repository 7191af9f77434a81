/*
 * Writes each TreeNodeType as a single string and reads it back. Reading looks the string up in a
 * map of node factories, which is built from the same names that serialize emits, so the two
 * directions must stay in step.
 */
package io.ralraro.studio.internal.core.studio.dto

import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

object TreeNodeTypeSerializer : KSerializer<TreeNodeType> {
    override val descriptor: SerialDescriptor =
        PrimitiveSerialDescriptor("TreeNodeType", PrimitiveKind.STRING)

    override fun deserialize(decoder: Decoder): TreeNodeType {
        val value = decoder.decodeString()
        // An unknown string fails with an exception that names the value, rather than returning
        // null.
        return typeFactories[value]?.invoke() ?: throw Exception("Unknown node type: $value")
    }

    override fun serialize(encoder: Encoder, value: TreeNodeType) {
        // Because TreeNodeType is sealed, this when covers every subtype; a new subtype needs a
        // branch here and an entry in typeFactories.
        when (value) {
            is TreeNodeType.Folder -> encoder.encodeString("folder")
            is TreeNodeType.Operation -> encoder.encodeString("operation")
            is TreeNodeType.File -> fileTypeSerializer.serialize(encoder, value.fileType)
            is TreeNodeType.Method -> methodTypeSerializer.serialize(encoder, value.methodType)
            is TreeNodeType.Action -> encoder.encodeString(value.actionType.name.lowercase())
        }
    }

    /**
     * Object properties initialize in declaration order, and the typeFactories builder reads
     * fileTypeSerializer, so these must stay above it.
     */
    private val fileTypeSerializer = TreeNodeType.FileType.serializer()
    private val methodTypeSerializer = TreeNodeType.MethodType.serializer()

    /**
     * Keys must stay unique across all node kinds, because a repeated put replaces the earlier
     * factory.
     */
    private val typeFactories = buildMap<String, () -> TreeNodeType> {
        put("folder") { TreeNodeType.Folder }
        put("operation") { TreeNodeType.Operation }

        // Keyed by the serial name so that serialized file types can be read back
        TreeNodeType.FileType.entries.forEach { fileType ->
            put(fileTypeSerializer.descriptor.getElementName(fileType.ordinal)) { TreeNodeType.File(fileType) }
        }

        TreeNodeType.MethodType.entries.forEach { methodType ->
            put(methodType.name.lowercase()) { TreeNodeType.Method(methodType) }
        }

        TreeNodeType.ActionType.entries.forEach { actionType ->
            put(actionType.name.lowercase()) { TreeNodeType.Action(actionType) }
        }
    }
}
