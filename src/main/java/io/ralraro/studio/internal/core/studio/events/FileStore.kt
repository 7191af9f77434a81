/*
 * Keeps keyed entries as files under a fresh temporary directory, with one subdirectory per bucket
 * and each entry file named by the SHA-256 hex of its key plus ".json". Because hashed names
 * cannot be turned back into keys, each bucket also holds a __keys__.json index of its original
 * keys, which writes, appends and removals keep up to date. An entry is either replaced wholesale
 * or grown as a JSON array, one element per append. Reads hand the entry file to a caller-supplied
 * reader such as readJson. Closing deletes the whole root directory with every bucket in it.
 */
package io.ralraro.studio.internal.core.studio.events

import java.io.File
import java.io.RandomAccessFile
import java.nio.file.Files
import java.nio.file.Path
import java.security.MessageDigest
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

class FileStore: AutoCloseable {
    /**
     * Each instance gets its own new directory, so two stores never share entries.
     */
    private val root: Path = Files.createTempDirectory("studio_")
    private val keysFileName = "__keys__.json"

    fun deleteBucket(bucket: String) {
        root.resolve(bucket).toFile().deleteRecursively()
    }

    fun removeEntry(bucket: String, key: String) {
        val file = findEntry(bucket, key) ?: return
        file.deleteRecursively()
        removeFromIndex(bucket, key)
    }

    fun <T> appendEntry(
        bucket: String,
        key: String,
        value: T,
        serialize: (T) -> String
    ) {
        val dir = root.resolve(bucket).toFile().apply { mkdirs() }
        // The same key always hashes to the same name, which is how findEntry locates it later.
        val file = File(dir, hashName(key))
        val text = serialize(value)
        addToIndex(bucket, key)

        // A new entry starts as a one-element array, e.g. value A gives "[\nA\n]".
        if (!file.exists()) {
            file.writeText("[\n$text\n]")
            return
        }

        RandomAccessFile(file, "rw").use { raf ->
            val length = raf.length()
            // A file shorter than two bytes cannot hold the "\n]" tail, so it is restarted as a
            // one-element array.
            if (length < 2L) {
                raf.setLength(0L)
                raf.write("[\n$text\n]".toByteArray())
                return
            }
            // Overwrite the trailing "\n]" so the new element lands inside the JSON array
            raf.seek(length - 2)
            // With "[\nA\n]" on disk, seeking to length minus two and writing here gives
            // "[\nA,\nB\n]".
            raf.write(",\n$text\n]".toByteArray())
        }
    }

    fun <T> writeEntry(
        bucket: String,
        key: String,
        value: T,
        serialize: (T) -> String
    ) {
        val dir = root.resolve(bucket).toFile().apply { mkdirs() }
        val file = File(dir, hashName(key))
        val text = serialize(value)
        addToIndex(bucket, key)
        // Replaces any earlier content, including an array built by appendEntry.
        file.writeText(text)
    }

    fun <T> readEntry(
        bucket: String,
        key: String,
        read: (File) -> T
    ): T? {
        val file = findEntry(bucket, key) ?: return null
        return read(file)
    }

    fun hasEntry(bucket: String, key: String): Boolean {
        return findEntry(bucket, key) != null
    }

    fun listKeys(bucket: String): List<String> {
        val dir = root.resolve(bucket).toFile()
        if (!dir.exists()) return emptyList()
        return readIndex(dir)
    }

    private fun findEntry(bucket: String, key: String): File? {
        val dir = root.resolve(bucket).toFile()
        if (!dir.exists()) return null
        val file = dir.resolve(hashName(key))
        return file.takeIf { it.exists() }
    }

    private fun hashName(key: String): String {
        val digest = MessageDigest.getInstance("SHA-256")
        val bytes = digest.digest(key.toByteArray())
        // Each of the 32 digest bytes becomes two hex digits, with the leading zero kept (0x0a
        // gives "0a"), so names are always 64 characters before the extension.
        return bytes.joinToString("") { it.toHex() } + ".json"
    }

    private fun Byte.toHex(): String = "%02x".format(this)

    override fun close() {
        root.toFile().deleteRecursively()
    }

    private fun addToIndex(bucket: String, key: String) {
        val dir = root.resolve(bucket).toFile().apply { mkdirs() }
        val set = readIndex(dir).toMutableSet()
        // The index is rewritten only when the key is new; toMutableSet keeps first-insertion
        // order, so listKeys returns keys in the order they were first stored.
        if (set.add(key)) writeIndex(dir, set.toList())
    }

    private fun removeFromIndex(bucket: String, key: String) {
        val dir = root.resolve(bucket).toFile()
        if (!dir.exists()) return
        val set = readIndex(dir).toMutableSet()
        if (set.remove(key)) writeIndex(dir, set.toList())
    }

    private fun readIndex(dir: File): List<String> {
        val indexFile = File(dir, keysFileName)
        if (!indexFile.exists()) return emptyList()
        // A missing, unreadable or malformed index reads as empty instead of throwing.
        val entries = runCatching { Json.decodeFromString<List<KeyIndexEntry>>(indexFile.readText()) }
            .getOrElse { emptyList() }
        return entries.map { it.key }
    }

    private fun writeIndex(dir: File, keys: List<String>) {
        val indexFile = File(dir, keysFileName)
        indexFile.writeText(Json.encodeToString(keys.map { KeyIndexEntry(it) }))
    }

    /**
     * Each index element is stored as an object holding one key, e.g. [{"key":"a"}].
     */
    @Serializable
    @SerialName("io.ralraro.studio.internal.core.studio.services.FileStoreService.KeyIndexEntry")
    private data class KeyIndexEntry(val key: String)
}
