/*
 * Builds a ProxySettings from a string map, filling defaults for host, port, filter and timeout.
 * It returns a failed Result only when targetBaseURL is absent.
 */
package io.ralraro.studio.internal.core.studio.handlers

import io.ralraro.proxy.FileWriter
import io.ralraro.proxy.RealFileWriter
import io.ralraro.studio.internal.core.studio.spec.NetworkFileUtils
import java.io.File

data class ProxySettings(
    val host: String,
    val port: Int,
    val targetBaseURL: String,
    val fileWriter: FileWriter,
    val filter: String = "",
    val timeoutInMilliseconds: Long = 6000
) {
    companion object {
        fun fromMap(map: Map<String, String>, workingDirectory: File, portRange: String?): Result<ProxySettings> {
            val host = map["host"] ?: "0.0.0.0"
            // A missing or non-integer port, such as "80a", is replaced by
            // NetworkFileUtils.findFreePort(portRange).
            val port = map["port"]?.toIntOrNull() ?: NetworkFileUtils.findFreePort(portRange)
            // An absent targetBaseURL returns early as Result.failure instead of throwing, before
            // the file writer is built.
            val targetBaseURL = map["targetBaseURL"] ?: return Result.failure(
                IllegalArgumentException("Missing targetBaseURL"))
            val fileWriter = RealFileWriter(workingDirectory.canonicalPath)
            val filter = map["filter"] ?: ""
            // A non-numeric value, such as "6s", falls back to 6000 ms, the constructor's default.
            val timeoutInMilliseconds = map["timeoutInMilliseconds"]?.toLongOrNull() ?: 6000L
            return Result.success(ProxySettings(host, port, targetBaseURL, fileWriter, filter, timeoutInMilliseconds))
        }
    }
}
