/*
 * Names four traffic kinds, which kotlinx.serialization writes and reads as lowercase strings like
 * "api" rather than the constant names.
 */
package io.ralraro.studio.internal.core.studio.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class TrafficKind {
    @SerialName("api") API,
    @SerialName("asset") ASSET,
    @SerialName("document") DOCUMENT,
    @SerialName("other") OTHER
}
