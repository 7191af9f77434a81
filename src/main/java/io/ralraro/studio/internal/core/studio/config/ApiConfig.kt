/*
 * Sealed contract for an API spec served on a port, supplying stub data directories, dictionary
 * files and data representations.
 */
package io.ralraro.studio.internal.core.studio.config

import io.ralraro.core.RalraroConfig
import io.ralraro.studio.internal.core.studio.dto.DataRepresentation
import java.io.File

sealed interface ApiConfig {
    val specFile: File
    val port: Int
    /**
     * Plain decimal text, e.g. port 9000 gives "9000".
     */
    fun getPortText(): String = port.toString()
    fun getStubDataDirs(userProvidedConfig: RalraroConfig): List<File>
    fun getStubDictionaryFiles(userProvidedConfig: RalraroConfig): List<File>
    fun getDataRepresentations(): List<DataRepresentation>
}
