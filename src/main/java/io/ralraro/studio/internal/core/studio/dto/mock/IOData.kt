/*
 * IOData holds one value in two forms: a readable log string and a structured Value, which
 * kotlinx.serialization writes through ValueJsonSerializer. Each secondary constructor pairs a
 * source type's log or literal string with its JSON or Value form and leaves label null. The
 * companion's factories return null for null input and otherwise call the matching constructor.
 * Interceptor results for requests and responses share one generic helper, which turns them into
 * string form and then, when there are no errors, adds the structured form.
 */
package io.ralraro.studio.internal.core.studio.dto.mock

import io.ralraro.arazzo.external.RequestType
import io.ralraro.arazzo.external.ResponseType
import io.ralraro.async.api.MessageValueDTO
import io.ralraro.core.HttpRequest
import io.ralraro.core.HttpResponse
import io.ralraro.core.value.JSONObjectValue
import io.ralraro.core.value.Value
import io.ralraro.stub.InterceptorResult
import kotlinx.serialization.Serializable

@Serializable
data class IOData(
    val serializedValue: String? = null,
    @Serializable(ValueJsonSerializer::class) val rawValue: Value? = null,
    val label: String? = null
) {
    constructor(httpRequest: HttpRequest) : this(
        serializedValue = httpRequest.toLogString(),
        rawValue = httpRequest.toJSON(),
    )

    constructor(httpResponse: HttpResponse) : this(
        serializedValue = httpResponse.toLogString(),
        rawValue = httpResponse.toJSON()
    )

    constructor(messageValue: MessageValueDTO) : this(
        serializedValue = messageValue.toStringLiteral(),
        rawValue = messageValue.toValue()
    )

    constructor(requestType: RequestType) : this(
        serializedValue = requestType.toLogString(),
        rawValue = requestType.toValue()
    )

    constructor(responseType: ResponseType) : this(
        serializedValue = responseType.toLogString(),
        rawValue = responseType.toValue()
    )

    companion object {
        // Each from overload passes a null argument straight through as null, so callers can hand
        // over optional values without checking them first.
        fun from(httpRequest: HttpRequest?): IOData? {
            return httpRequest?.let(::IOData)
        }

        fun from(httpResponse: HttpResponse?): IOData? {
            return httpResponse?.let(::IOData)
        }

        fun from(messageValue: MessageValueDTO?): IOData? {
            return messageValue?.let(::IOData)
        }

        fun from(requestType: RequestType?): IOData? {
            return requestType?.let(::IOData)
        }

        fun from(responseType: ResponseType?): IOData? {
            return responseType?.let(::IOData)
        }

        @JvmName("fromRequestInterceptorResult")
        fun fromRequestInterceptorResult(requestInterceptorResult: InterceptorResult<HttpRequest>?): IOData? {
            return fromInterceptorResult(
                interceptorResult = requestInterceptorResult,
                toLogString = { it.toLogString() },
                toJsonValue = { it.toJSON() }
            )
        }

        @JvmName("fromResponseInterceptorResult")
        fun fromResponseInterceptorResult(responseInterceptorResult: InterceptorResult<HttpResponse>?): IOData? {
            return fromInterceptorResult(
                interceptorResult = responseInterceptorResult,
                toLogString = { it.toLogString() },
                toJsonValue = { it.toJSON() }
            )
        }

        // The two conversion lambdas let a single routine handle both request and response
        // interceptor results without knowing T.
        private fun <T> fromInterceptorResult(
            interceptorResult: InterceptorResult<T>?,
            toLogString: (T) -> String,
            toJsonValue: (T) -> Value
        ): IOData? {
            interceptorResult ?: return null
            val processedValue = interceptorResult.processedValue
            val originalValue = interceptorResult.originalValue
            // This builds a string-typed copy with the same name and errors. A missing original or
            // processed value stays null rather than becoming a string.
            val logResult = InterceptorResult(
                name = interceptorResult.name,
                originalValue = originalValue?.let { toLogString(it) },
                processedValue = processedValue?.let { toLogString(it) },
                errors = interceptorResult.errors
            )
            // Without errors, the JSON forms of the values are attached alongside the log strings
            val rawValue = logResult.toValue().let { value ->
                when {
                    value is JSONObjectValue && interceptorResult.errors.isEmpty() ->
                        value.copy(
                            jsonObject = buildMap {
                                putAll(value.jsonObject)
                                // Because these puts run after putAll, any same-named keys from
                                // the log form are replaced, so rawValue carries the structured
                                // value instead of its string.
                                processedValue?.let { put("processedValue", toJsonValue(it)) }
                                originalValue?.let { put("originalValue", toJsonValue(it)) }
                            }
                        )
                    else -> value
                }
            }
            // serializedValue comes only from the string copy, so it never includes the attached
            // JSON forms, and label stays null.
            return IOData(
                serializedValue = logResult.toLogString(),
                rawValue = rawValue
            )
        }
    }
}
