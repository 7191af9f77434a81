/*
 * Models one API interaction for OpenAPI, AsyncAPI, Arazzo and SOAP as a sealed type whose
 * variants each build a dash-joined identity key and a coarser grouping key. Companion factories
 * build the OpenAPI, AsyncAPI and SOAP variants from raw values, test result events, async mock
 * events or scenarios, passing paths through convertPathParameterStyle. Deserialization is
 * delegated to DataRepresentationDeserializer.
 */
package io.ralraro.studio.internal.core.studio.dto

import io.ralraro.async.mock.AsyncMockEvent
import io.ralraro.conversions.convertPathParameterStyle
import io.ralraro.core.Scenario
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable(with = DataRepresentationDeserializer::class)
sealed interface DataRepresentation {
    fun serializeToKey(): String
    fun getMainGroupingKey(): String

    @Serializable
    data class OpenApiDataRepresentation(
        val path: String,
        val method: String,
        val response: String,
        val requestContentType: String? = null,
        @SerialName("_responseContentType")
        val responseContentType: String? = null
    ): DataRepresentation {
        override fun serializeToKey(): String {
            // Parts go in a fixed order: converted path, method, optional request content type,
            // status, optional response content type; null content types are skipped, so a
            // converted path p with GET, no request type, status 200 and response type
            // application/json yields "p-GET-200-application/json".
            val key = buildList {
                add(convertPathParameterStyle(path))
                add(method)
                if (requestContentType != null) add(requestContentType)
                add(response)
                if (responseContentType != null) add(responseContentType)
            }
            return key.joinToString("-")
        }

        override fun getMainGroupingKey(): String {
            return convertPathParameterStyle(path)
        }

        fun matchesPathAndMethod(key: String): Boolean {
            // Uses the stored path without conversion, and the trailing dash keeps a method that
            // is a prefix of a longer method from matching.
            return key.startsWith("$path-$method-")
        }
    }

    @Serializable
    data class AsyncApiDataRepresentation(
        val operation: String = "",
        val channel: String,
        val action: String
    ): DataRepresentation {
        override fun serializeToKey(): String {
            // A blank operation falls back to the channel, so channel "orders" with action "send"
            // gives "orders-orders-send".
            val container = if(operation.isBlank()) channel else operation
            return "${container}-${channel}-${action}"
        }

        override fun getMainGroupingKey(): String {
            return if(operation.isBlank()) channel else operation
        }
    }

    @Serializable
    data class ArazzoApiDataRepresentation(
        val workflow: String,
        val step: String
    ): DataRepresentation {
        override fun serializeToKey(): String {
            return "${workflow}-${step}"
        }

        override fun getMainGroupingKey(): String {
            return workflow
        }
    }

    @Serializable
    data class SoapApiDataRepresentation(
        val port: String,
        val soapAction: String
    ): DataRepresentation {
        override fun serializeToKey(): String {
            return "${port}-${soapAction}"
        }

        override fun getMainGroupingKey(): String {
            return port
        }
    }

    companion object {
        /**
         * The status code becomes a string, so the response part of the key is the numeric code.
         */
        fun from(path: String, method: String, status: Int, requestContentType: String?, responseContentType: String? = null): OpenApiDataRepresentation {
            return OpenApiDataRepresentation(
                path = convertPathParameterStyle(path),
                method = method,
                response = status.toString(),
                requestContentType = requestContentType,
                responseContentType = responseContentType
            )
        }

        fun from(data: TestResultEvent): OpenApiDataRepresentation {
            return from(data.path, data.method, data.response, data.requestContentType, data.responseContentType)
        }

        fun from(event: AsyncMockEvent): AsyncApiDataRepresentation {
            val channel = event.channelDto
            // Arguments are positional: operation, channel address, then action value.
            return AsyncApiDataRepresentation(channel.operation(), channel.channelAddress,channel.action.value)
        }

        fun soapFrom(scenario: Scenario, fallBackSoapAction: String): SoapApiDataRepresentation {
            return SoapApiDataRepresentation(
                port = convertPathParameterStyle(scenario.path),
                soapAction = scenario.soapActionUnescaped?.ifBlank { null } ?: fallBackSoapAction
            )
        }
    }
}
