/*
 * Converts enums to and from the exact string yamlMapper uses, by round-tripping each value
 * through it.
 */
package io.ralraro.studio.internal.core.studio.dto

import io.ralraro.core.utilities.yamlMapper

internal fun <T : Enum<T>> T.serializedEnumValue(): String {
    val enumJson = yamlMapper.writeValueAsString(this)
    val tree = yamlMapper.readTree(enumJson)
    return tree.asText()
}

internal fun <T : Enum<T>> String.decodeEnumValue(enumClass: Class<T>): T {
    // Writing the string first turns it into YAML that readValue can parse as the enum.
    return yamlMapper.readValue(yamlMapper.writeValueAsString(this), enumClass)
}
