/*
 * Finds free local TCP ports, resolves the server host, and locates files next to spec files, such
 * as example directories and dictionary files. findFreePort tries one random port in a range, then
 * scans the range in order, and with no range lets the system choose. Each port check binds and
 * then closes a ServerSocket through isPortFree.
 */
package io.ralraro.studio.internal.core.studio.spec

import io.ralraro.core.log.logger
import java.io.File
import java.net.ServerSocket

/**
 * portRange must look like "start-end", e.g. "8000-8100". A value like "8000-" still splits into
 * two parts, but its empty end fails toIntOrNull and throws. Start must not exceed end, because
 * picking a random value from an empty range throws.
 */
internal fun findFreePort(portRange: String? = null): Int {
    if (portRange != null) {
        val parts = portRange.split("-")
        if (parts.size != 2) {
            throw IllegalArgumentException("Invalid port range format: $portRange. Expected format is 'start-end'.")
        }

        val startPort = parts[0].toIntOrNull() ?: throw IllegalArgumentException("Invalid start port in range: $portRange")
        val endPort = parts[1].toIntOrNull() ?: throw IllegalArgumentException("Invalid end port in range: $portRange")

        return findRandomFreePort(startPort, endPort)
            ?: firstFreePort(startPort, endPort)
            ?: throw RuntimeException("Could not find a free port")
    }

    // Port 0 lets the system pick any free port. The socket closes when use returns, so the caller
    // gets a port number that is no longer held.
    ServerSocket(0).use { socket ->
        return socket.localPort.takeIf { it > 0 } ?: throw RuntimeException("Could not find a free port")
    }
}

internal fun resolveServerHost(fallback: String): String = System.getProperty("server.host") ?: fallback

internal fun File.toForwardSlashPath(): String = invariantSeparatorsPath.replace("\\", "/")

/**
 * Both paths are made canonical first. If relativeTo throws, e.g. for paths on different roots,
 * the canonical absolute path is returned instead. Example: base /a and file /a/b/c.txt give
 * b/c.txt.
 */
internal fun File.relativePathFrom(base: File): String {
    return runCatching { canonicalFile.relativeTo(base.canonicalFile).toForwardSlashPath() }.getOrElse { canonicalFile.toForwardSlashPath() }
}

internal fun isSameFile(first: File, second: File): Boolean {
    // canonicalPath can throw an IOException. The fallback compares absolute paths, which keep
    // symlinks and .. segments unresolved.
    return runCatching { first.canonicalPath == second.canonicalPath }.getOrElse { first.absolutePath == second.absolutePath }
}

internal fun siblingExamplesDirectory(file: File): File {
    val absolute = file.canonicalFile
    return absolute.resolveSibling("${file.nameWithoutExtension}_examples")
}

internal fun findDictionaryFile(file: File): File? {
    // The order sets priority: for api.yaml, api_dictionary.yml wins over .yaml and .json. Returns
    // null if none of them exists.
    return sequenceOf("_dictionary.yml", "_dictionary.yaml", "_dictionary.json")
        .map { file.canonicalFile.parentFile.resolve("${file.nameWithoutExtension}$it") }
        .firstOrNull { it.exists() }
}

internal fun isPortFree(port: Int): Boolean {
    return try {
        // True only if the port can be bound at this moment; any bind error gives false.
        ServerSocket(port).use { true }
    } catch (e: Exception) {
        false
    }
}

private fun findRandomFreePort(startPort: Int, endPort: Int): Int? {
    // Only the first random pick decides; a busy pick yields null
    return (0..10).asSequence()
        .map { _ -> (startPort..endPort).random().takeIf { isPortFree(it) } }
        .first()
}

private fun firstFreePort(startPort: Int, endPort: Int): Int? {
    return (startPort..endPort).firstOrNull { isPortFree(it) }
}

internal val knownConfigFileNames = setOf("ralraro.yaml", "ralraro.yml", "ralraro.json")

internal fun isWithin(parent: File, child: File): Boolean {
    // A regular-file parent contains only itself. Otherwise paths are compared by whole
    // components, so /a/bc is not within /a/b, and a directory counts as within itself.
    if (parent.isFile) return isSameFile(parent, child)
    return try {
        val parentPath = parent.canonicalFile.toPath()
        child.canonicalFile.toPath().startsWith(parentPath)
    } catch (e: Throwable) {
        logger.debug(e)
        false
    }
}

/** The helpers above under the names their callers use. */
object NetworkFileUtils {
    /**
     * The calls are fully qualified because an unqualified name here would resolve to the member
     * itself and recurse.
     */
    fun findFreePort(portRange: String? = null): Int = io.ralraro.studio.internal.core.studio.spec.findFreePort(portRange)
    fun resolveServerHost(fallback: String): String = io.ralraro.studio.internal.core.studio.spec.resolveServerHost(fallback)
    fun isPortFree(port: Int): Boolean = io.ralraro.studio.internal.core.studio.spec.isPortFree(port)
    fun isSameFile(first: File, second: File): Boolean = io.ralraro.studio.internal.core.studio.spec.isSameFile(first, second)
    fun isWithin(parent: File, child: File): Boolean = io.ralraro.studio.internal.core.studio.spec.isWithin(parent, child)
    fun findDictionaryFile(file: File): File? = io.ralraro.studio.internal.core.studio.spec.findDictionaryFile(file)
    fun relativePathFrom(file: File, base: File): String = file.relativePathFrom(base)
    fun examplesDirectoryOf(file: File): File = siblingExamplesDirectory(file)
    fun ralraroConfigFileNames(): Set<String> = knownConfigFileNames
    fun supportedConfigFileNames(): Set<String> = knownConfigFileNames
}
