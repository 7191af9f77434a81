/*
 * Implements FileWriter with every operation doing nothing, so the proxy writes no files.
 */
package io.ralraro.studio.internal.proxy

import io.ralraro.proxy.FileWriter

internal class NoOpFileWriter : FileWriter {
    override fun clearDirectory() = Unit

    override fun createDirectory() = Unit

    override fun writeText(
        path: String,
        content: String,
    ) = Unit
}
