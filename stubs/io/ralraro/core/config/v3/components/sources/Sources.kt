// Stands in for the maker's config library: the v3 source of a definition, a directory relative to the
// config file or a git repository (checked out under .ralraro).
package io.ralraro.core.config.v3.components.sources

data class SourceV3(val fileSystem: FileSystem? = null, val git: Git? = null) {
    data class FileSystem(val directory: String? = ".")
    data class Git(val url: String, val branch: String? = null, val directory: String? = null)

    companion object {
        fun create(fileSystem: FileSystem? = null, git: Git? = null): SourceV3 = SourceV3(fileSystem, git)
    }
}
