package io.ralraro.studio.internal.core.studio.dto

import io.ralraro.core.ResiliencyTestSuite
import kotlinx.serialization.Serializable

/**
 * Serializable input holding specification text; base URL, resiliency tests and exclusions may be
 * omitted, and each exclusion is decoded by DataRepresentationDeserializer.
 */
@Serializable
data class ProvidedSpec(
    val specification: String,
    val baseUrl: String? = null,
    val resiliencyTests: ResiliencyTestSuite = ResiliencyTestSuite.none,
    val exclusions: List<@Serializable(with = DataRepresentationDeserializer::class) DataRepresentation> = emptyList()
)
