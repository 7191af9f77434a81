/*
 * Serializable coverage message whose type tag defaults to "CoverageEvent"; absoluteCoverage may
 * be left out and then stays null.
 */
package io.ralraro.studio.internal.core.studio.dto

import kotlinx.serialization.Serializable

@Serializable
public data class CoverageEvent(val type: String = "CoverageEvent", val coverage: Int, val absoluteCoverage: Int? = null)
