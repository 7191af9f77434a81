/*
 * Holds one proxied request and response as a serializable event, copied field by field from a
 * ProxyData, with three fields written under underscore-prefixed names.
 */
package io.ralraro.studio.internal.core.studio.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Under default Json settings, type has a default value and so is left out of the encoded output.
 */
@Serializable
data class ProxyTrafficEvent(
    val type: String = "ProxyTrafficEvent",
    val path: String,
    val method: String,
    val response: Int,
    @SerialName("_originalPath")
    val originalPath: String,
    val requestContentType: String?,
    @SerialName("_responseContentType")
    val responseContentType: String?,
    @SerialName("_type")
    val kind: TrafficKind
) {
    /**
     * Maps status to response and leaves type at its default.
     */
    constructor(data: ProxyData) : this(
        path = data.path,
        method = data.method,
        response = data.status,
        originalPath = data.originalPath,
        requestContentType = data.requestContentType,
        responseContentType = data.responseContentType,
        kind = data.kind
    )
}
