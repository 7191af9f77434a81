/*
 * Exposes fixed build metadata for the studio artifact; describe returns its own literal version
 * label.
 */
package io.ralraro.enterprise.studio

object VersionInfo {
    val version: String = "1.17.0"
    val gitCommit: String = "7fbc1453ae304c00fcb718cd9d6a352c0c5ca107"
    val gitShortCommit: String = "7fbc1453"
    val group: String = "io.ralraro.enterprise"
    val name: String = "studio"

    fun describe(): String = "v1.17.0"
}
