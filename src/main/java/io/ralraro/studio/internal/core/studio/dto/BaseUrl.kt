/*
 * Serializable wrapper that holds a single URL string as its only field.
 */
package io.ralraro.studio.internal.core.studio.dto

import kotlinx.serialization.Serializable

@Serializable
data class BaseUrl(val url: String)
