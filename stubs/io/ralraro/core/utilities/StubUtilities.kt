// Stands in for the maker's core utilities used by mocks and the proxy: settings from system properties or the environment (Flags), recorded
// paths turned into OpenAPI templates (OpenApiPath) and a blocking file watcher (StubServerWatcher).
package io.ralraro.core.utilities

import io.ralraro.core.HttpPathPattern
import io.ralraro.core.log.logger
import java.io.File
import java.nio.file.FileSystems
import java.nio.file.Path
import java.nio.file.StandardWatchEventKinds.ENTRY_CREATE
import java.nio.file.StandardWatchEventKinds.ENTRY_DELETE
import java.nio.file.StandardWatchEventKinds.ENTRY_MODIFY
import java.nio.file.WatchKey
import java.util.concurrent.TimeUnit

object Flags {
    /** A system property, else the environment variable of the same name. */
    fun getStringValue(name: String): String? = System.getProperty(name) ?: System.getenv(name)
}

/** A path whose id-like segments (numbers, UUIDs, long hex or digit-bearing tokens) become parameters. */
class OpenApiPath private constructor(private val segments: List<String>) {
    fun normalize(): OpenApiPath {
        var count = 0
        return OpenApiPath(segments.map { segment ->
            if (segment.startsWith("{") || !isIdLike(segment)) segment
            else "{param${if (count++ == 0) "" else count.toString()}}"
        })
    }

    fun toPath(): String = "/" + segments.joinToString("/")

    fun toHttpPathPattern(): HttpPathPattern = HttpPathPattern(toPath())

    companion object {
        fun from(path: String): OpenApiPath = OpenApiPath(path.substringBefore('?').split("/").filter { it.isNotEmpty() })

        private val uuid = Regex("[0-9a-fA-F]{8}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{12}")
        private fun isIdLike(s: String) = s.all { it.isDigit() } || uuid.matches(s) ||
            (s.length >= 16 && s.all { it.isLetterOrDigit() } && s.any { it.isDigit() })
    }
}

/** Watches files and directories (recursively) and calls back, debounced, when any of them changes. */
class StubServerWatcher(private val paths: List<String>, private val debounceMillis: Long = 1000) {
    fun watchForChanges(onChange: () -> Unit) {
        val watched = paths.map { File(it).canonicalFile }
        FileSystems.getDefault().newWatchService().use { service ->
            val dirs = watched.flatMap { f -> if (f.isDirectory) f.walkTopDown().filter { it.isDirectory }.toList() else listOfNotNull(f.parentFile) }.distinct()
            dirs.forEach { it.toPath().register(service, ENTRY_CREATE, ENTRY_DELETE, ENTRY_MODIFY) }
            while (true) {
                val key = service.take()
                var changed = relevant(key, watched)
                // Further changes within the debounce window are part of the same burst.
                while (true) {
                    val next = service.poll(debounceMillis, TimeUnit.MILLISECONDS) ?: break
                    changed = relevant(next, watched) || changed
                }
                if (changed) runCatching(onChange).onFailure { logger.log(it, "Failed to reload after a change") }
            }
        }
    }

    private fun relevant(key: WatchKey, watched: List<File>): Boolean {
        val dir = key.watchable() as Path
        val files = key.pollEvents().mapNotNull { (it.context() as? Path)?.let { p -> dir.resolve(p).toFile() } }
        key.reset()
        return files.any { f -> watched.any { w -> f.absolutePath == w.path || f.absolutePath.startsWith(w.path + File.separator) } }
    }
}
