// Stands in for the maker's AsyncAPI library (obfuscated name kept): builds the in-memory broker block of an
// AsyncAPI mock spec's config, read back by AsyncControlOptions.
package io.ralraro.async.a.c.c.c

object a {
    fun a(config: Map<String, Any>, port: Int, protocol: String): Map<String, Any> =
        config + ("inMemoryBroker" to mapOf("port" to port, "protocol" to protocol))
}
