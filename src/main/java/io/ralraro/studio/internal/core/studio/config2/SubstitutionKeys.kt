/*
 * Holds the provider attribute key under which the serializer finds its ConfigTemplateIndex.
 */
package io.ralraro.studio.internal.core.studio.config2

object SubstitutionKeys {
    const val SUBSTITUTION_ATTRIBUTE = "ralraro.config.substitution"
}
