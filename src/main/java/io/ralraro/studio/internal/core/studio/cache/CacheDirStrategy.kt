/*
 * Maps a base directory and a key to a cache directory. The local strategy ignores the key and
 * returns the canonical base, while hosted returns a per-key subfolder of base named from the
 * key's MD5 digest.
 */
package io.ralraro.studio.internal.core.studio.cache

import java.io.File
import java.security.MessageDigest

enum class CacheDirStrategy {
    local {
        override fun resolve(base: File, key: String): File {
            return base.canonicalFile
        }
    },
    hosted {
        override fun resolve(base: File, key: String): File {
            // Folder name is the MD5 hex digest of the key, reversed
            val folder = key.toByteArray()
                .let(MessageDigest.getInstance("MD5")::digest)
                .joinToString(separator = "", transform = { it.toHex() })
                .reversed()
                .lowercase()

            return base.resolve(folder).canonicalFile
        }

        private fun Byte.toHex(): String {
            // Each byte becomes two hex digits, so the 16-byte digest always gives a 32-character
            // folder name.
            return "%02x".format(this)
        }
    };

    abstract fun resolve(base: File, key: String): File
}
