/*
 * Holds one proxied request's path, method, response code, original path and optional content
 * types, serialized with kotlinx.serialization.
 */
package io.ralraro.studio.internal.core.studio.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Three properties use underscore-prefixed JSON keys through SerialName, and a missing _index
 * decodes as Int.MAX_VALUE.
 */
@Serializable
data class ProxyDataRequest(
    val path: String,
    val method: String,
    val response: Int,
    @SerialName("_originalPath")
    val originalPath: String,
    val requestContentType: String? = null,
    @SerialName("_responseContentType")
    val responseContentType: String? = null,
    @SerialName("_index")
    val indexInTable: Int = Int.MAX_VALUE
)
