/*
 * Serializes IssueWithExtras as a single JSON object. The Issue is encoded through its own
 * serializer, its keys are copied into a builder, and a non-empty chip list is added under
 * "chips". Decoding reverses this: it strips the extra keys, hands the rest to the Issue
 * serializer, and decodes "chips" only if that key is present. Both directions need kotlinx JSON
 * encoders or decoders, because they work on JsonElement trees.
 */
package io.ralraro.studio.internal.core.studio.dto

import io.ralraro.core.Issue
import kotlinx.serialization.KSerializer
import kotlinx.serialization.SerializationException
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.json.JsonDecoder
import kotlinx.serialization.json.JsonEncoder
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonObjectBuilder
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject

// Writes the issue's own fields flat into one JSON object, next to extra keys such as "chips".
object IssueWithExtrasSerializer : KSerializer<IssueWithExtras> {
    private const val CHIPS = "chips"
    private val extraKeys = setOf(CHIPS)
    private val issueSerializer: KSerializer<Issue> = Issue.serializer()
    /**
     * The Issue descriptor is reused, so descriptor-driven tools see only Issue's fields and not
     * the chips key.
     */
    override val descriptor: SerialDescriptor = issueSerializer.descriptor
    private val chipsSerializer = ListSerializer(IssueChip.serializer())

    override fun serialize(encoder: Encoder, value: IssueWithExtras) {
        val jsonEncoder = requireJsonEncoder(encoder)
        val json = buildJsonObject {
            // Issue keys are written first, so any extra put afterwards replaces a key with the
            // same name.
            putIssue(jsonEncoder, value.issue)
            putExtras(jsonEncoder, value)
        }
        jsonEncoder.encodeJsonElement(json)
    }

    override fun deserialize(decoder: Decoder): IssueWithExtras {
        val jsonDecoder = requireJsonDecoder(decoder)
        val jsonObject = jsonDecoder.decodeJsonElement().jsonObject
        return IssueWithExtras(
            issue = jsonObject.decodeIssue(jsonDecoder),
            chips = jsonObject.decodeChips(jsonDecoder),
        )
    }

    private fun JsonObjectBuilder.putIssue(jsonEncoder: JsonEncoder, issue: Issue) {
        jsonEncoder.json.encodeToJsonElement(issueSerializer, issue).jsonObject.forEach { (key, value) ->
            put(key, value)
        }
    }

    private fun JsonObjectBuilder.putExtras(jsonEncoder: JsonEncoder, value: IssueWithExtras) {
        // Empty chips are left out, and decodeChips turns a missing key back into an empty list,
        // so a round trip keeps the value.
        if (value.chips.isNotEmpty()) {
            put(CHIPS, jsonEncoder.json.encodeToJsonElement(chipsSerializer, value.chips))
        }
    }

    private fun JsonObject.decodeIssue(jsonDecoder: JsonDecoder): Issue {
        // Removing "chips" first keeps the Issue decoder from seeing an unknown key, which a Json
        // instance without ignoreUnknownKeys would reject.
        val issueJson = withoutKeys(this, extraKeys)
        return jsonDecoder.json.decodeFromJsonElement(issueSerializer, issueJson)
    }

    private fun JsonObject.decodeChips(jsonDecoder: JsonDecoder): List<IssueChip> {
        return this[CHIPS]
            ?.let { jsonDecoder.json.decodeFromJsonElement(chipsSerializer, it) }
            ?: emptyList()
    }

    /**
     * Builds a new object instead of editing the input, because JsonObject is read-only.
     */
    private fun withoutKeys(json: JsonObject, keysToRemove: Set<String>): JsonObject {
        return buildJsonObject {
            json.forEach { (key, value) ->
                if (key !in keysToRemove) put(key, value)
            }
        }
    }

    private fun requireJsonEncoder(encoder: Encoder): JsonEncoder {
        // Only JSON formats are supported; any other encoder fails here with a
        // SerializationException.
        return encoder as? JsonEncoder
            ?: throw SerializationException("IssueWithExtrasSerializer only supports JSON encoding")
    }

    private fun requireJsonDecoder(decoder: Decoder): JsonDecoder {
        return decoder as? JsonDecoder
            ?: throw SerializationException("IssueWithExtrasSerializer only supports JSON decoding")
    }
}
