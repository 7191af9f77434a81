/*
 * Writes a Jackson JsonNode tree to JSON while letting a ConfigTemplateIndex swap any node back to
 * its template string. writeWithSubstitution reads the index from the provider's attributes.
 * writeNode then walks the tree depth first, building a BreadCrumb path from field names and array
 * positions. At every node, objects and arrays included, the index is asked first; a non-null
 * template replaces the whole subtree, otherwise the node is written by its type and its children
 * are visited.
 */
package io.ralraro.studio.internal.core.studio.config2

import com.fasterxml.jackson.core.JsonGenerator
import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.databind.SerializerProvider
import com.fasterxml.jackson.databind.node.ArrayNode
import com.fasterxml.jackson.databind.node.ObjectNode
import com.fasterxml.jackson.databind.ser.std.StdSerializer
import com.fasterxml.jackson.module.kotlin.registerKotlinModule
import io.ralraro.core.BreadCrumb

class JsonNodeSubstitutionSerializer : StdSerializer<JsonNode>(JsonNode::class.java) {
    /**
     * Used to turn object and array nodes into JSON text for the index lookup.
     */
    private val jsonMapper = ObjectMapper().registerKotlinModule()

    fun writeWithSubstitution(value: JsonNode, gen: JsonGenerator, provider: SerializerProvider) {
        // A missing attribute, or one of another type, falls back to an empty index.
        val substitutionIndex = provider.getAttribute(SubstitutionKeys.SUBSTITUTION_ATTRIBUTE) as? ConfigTemplateIndex
        val index = substitutionIndex ?: ConfigTemplateIndex.empty()
        writeNode(value, BreadCrumb.from(), index, gen, provider)
    }

    private fun writeNode(
        node: JsonNode,
        path: BreadCrumb,
        index: ConfigTemplateIndex,
        gen: JsonGenerator,
        provider: SerializerProvider,
    ) {
        // The index sees the node's text form, so the number 8080 is looked up as "8080" and a
        // textual node as its raw text without quotes.
        val template = index.resolveTemplate(path, node.toTemplateText())
        if (template != null) {
            // Even a number, boolean or object is written as a JSON string when a template is
            // found.
            gen.writeString(template)
            return
        }

        when {
            node is ObjectNode -> writeObjectNode(node, path, index, gen, provider)
            node is ArrayNode -> writeArrayNode(node, path, index, gen, provider)
            node.isTextual -> gen.writeString(node.asText())
            node.isInt -> gen.writeNumber(node.intValue())
            node.isLong -> gen.writeNumber(node.longValue())
            node.isFloat -> gen.writeNumber(node.floatValue())
            node.isDouble -> gen.writeNumber(node.doubleValue())
            node.isBigInteger -> gen.writeNumber(node.bigIntegerValue())
            node.isBigDecimal -> gen.writeNumber(node.decimalValue())
            node.isBoolean -> gen.writeBoolean(node.booleanValue())
            node.isNull -> gen.writeNull()
            else -> gen.writeString(node.asText())
        }
    }

    private fun writeObjectNode(
        node: ObjectNode,
        path: BreadCrumb,
        index: ConfigTemplateIndex,
        gen: JsonGenerator,
        provider: SerializerProvider,
    ) {
        gen.writeStartObject()
        // Each child's path extends the parent's with its field name.
        node.properties().forEach { (name, child) ->
            gen.writeFieldName(name)
            writeNode(child, path.plus(name), index, gen, provider)
        }
        gen.writeEndObject()
    }

    private fun writeArrayNode(
        node: ArrayNode,
        path: BreadCrumb,
        index: ConfigTemplateIndex,
        gen: JsonGenerator,
        provider: SerializerProvider,
    ) {
        gen.writeStartArray()
        // Array positions become path segments, so the third element is looked up under "2".
        node.forEachIndexed { listIndex, child ->
            writeNode(child, path.plus(listIndex.toString()), index, gen, provider)
        }
        gen.writeEndArray()
    }

    private fun JsonNode.toTemplateText(): String = when {
        this.isTextual -> this.asText()
        this.isObject || this.isArray -> jsonMapper.writeValueAsString(this)
        else -> this.toString()
    }

    /**
     * Jackson's entry point; all work goes through writeWithSubstitution.
     */
    override fun serialize(value: JsonNode, gen: JsonGenerator, provider: SerializerProvider) {
        writeWithSubstitution(value, gen, provider)
    }
}
