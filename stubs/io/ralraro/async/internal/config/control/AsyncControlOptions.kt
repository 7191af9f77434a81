// Stands in for the maker's AsyncAPI library: reads the in-memory broker block (`inMemoryBroker: {port, protocol}`)
// that the config builder io.ralraro.async.a.c.c.c.a writes into a mock spec's config in ralraro.yaml.
package io.ralraro.async.internal.config.control

import io.ralraro.core.RalraroConfig
import java.io.File

data class AsyncControlOptions(val controlServer: ControlServer?) {
    data class ControlServer(val port: Int, val protocol: String)

    companion object {
        fun from(config: RalraroConfig, specFile: File): AsyncControlOptions? {
            val spec = specFile.canonicalFile
            val entry = config.specificationSources.flatMap { it.mock }
                .firstOrNull { runCatching { it.specFile.canonicalFile == spec }.getOrDefault(false) } ?: return null
            val broker = entry.config?.get("inMemoryBroker") as? Map<*, *> ?: return AsyncControlOptions(null)
            val port = broker["port"]?.toString()?.toIntOrNull() ?: return AsyncControlOptions(null)
            return AsyncControlOptions(ControlServer(port, broker["protocol"]?.toString() ?: "kafka"))
        }
    }
}
