/*
 * Holds definitions with an optional spec id; its printed form is labelled Result, not
 * DefinitionsResult.
 */
package io.ralraro.studio.internal.core.studio.modifier

import io.ralraro.core.config.v3.components.services.Definition

data class DefinitionsResult(
    val definitions: List<Definition>,
    val specId: String?
) {
    override fun toString(): String = "Result(definitions=$definitions, specId=$specId)"
}
