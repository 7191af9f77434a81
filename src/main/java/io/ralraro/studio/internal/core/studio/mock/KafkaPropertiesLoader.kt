/*
 * Reads Kafka client properties from the KAFKA_PROPERTIES flag as properties-file text. It returns
 * an empty Properties object when the flag is unset or blank.
 */
package io.ralraro.studio.internal.core.studio.mock

import io.ralraro.core.utilities.Flags
import java.io.StringReader
import java.util.Properties

private const val ENV_VAR_NAME = "KAFKA_PROPERTIES"

object KafkaPropertiesLoader {
/**
 * The flag is read once here to test that it is present and not blank, then read again inside
 * parseKafkaProperties.
 */
fun getKafkaProperties(): Properties =
    Flags.getStringValue(ENV_VAR_NAME)?.takeIf { it.isNotBlank() }
        ?.let { parseKafkaProperties() }
        ?: Properties()

fun parseKafkaProperties(): Properties {
    val propertiesString = Flags.getStringValue(ENV_VAR_NAME) ?: ""
    val properties = Properties()

    // If loading fails, the error message is printed, and any keys loaded before the failure stay
    // in the returned properties.
    runCatching {
        val reader = StringReader(propertiesString)
        properties.load(reader)
    }.onFailure { e ->
        println("Failed to load Kafka properties from '$ENV_VAR_NAME'. Error: ${e.message}")
    }

    return properties
}
}
