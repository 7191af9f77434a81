/*
 * Picks the concrete DataRepresentation subtype for a JSON object from which keys it holds, then
 * decodes with that subtype's serializer.
 */
package io.ralraro.studio.internal.core.studio.dto

import kotlinx.serialization.DeserializationStrategy
import kotlinx.serialization.json.JsonContentPolymorphicSerializer
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.jsonObject

object DataRepresentationDeserializer : JsonContentPolymorphicSerializer<DataRepresentation>(DataRepresentation::class) {
    override fun selectDeserializer(element: JsonElement): DeserializationStrategy<DataRepresentation> {
        // Throws if the element is not a JSON object, such as an array or primitive.
        val jsonObject = element.jsonObject

        // Checks run in order, so an object with channel, action, workflow and step decodes as the
        // async form.
        return when {
            jsonObject.containsKey("channel") && jsonObject.containsKey("action") -> {
                DataRepresentation.AsyncApiDataRepresentation.serializer()
            }
            jsonObject.containsKey("workflow") && jsonObject.containsKey("step") -> {
                DataRepresentation.ArazzoApiDataRepresentation.serializer()
            }
            jsonObject.containsKey("soapAction") && jsonObject.containsKey("port") -> {
                DataRepresentation.SoapApiDataRepresentation.serializer()
            }
            else -> {
                // Any object lacking all three key pairs, even an empty one, falls back to the
                // OpenAPI form.
                DataRepresentation.OpenApiDataRepresentation.serializer()
            }
        }
    }
}
