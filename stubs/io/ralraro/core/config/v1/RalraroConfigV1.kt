// Stands in for the maker's config library: the version 1 ralraro.yaml, in the plainest shape that
// transform() can use (sources, each a directory or git repository with test and mock specs).
package io.ralraro.core.config.v1

import io.ralraro.core.ProxyConfig
import io.ralraro.core.RalraroConfig
import io.ralraro.core.SpecificationSource
import io.ralraro.core.SpecificationSourceEntry
import io.ralraro.core.TestConfiguration
import io.ralraro.core.config.RalraroConfigVersion
import java.io.File

data class RalraroConfigV1(
    val sources: List<Source> = emptyList(),
    val test: TestConfiguration? = null,
    val proxy: ProxyConfig? = null,
) {
    data class Source(val directory: String = ".", val git: String? = null, val branch: String? = null,
                      val test: List<Entry> = emptyList(), val mock: List<Entry> = emptyList())

    data class Entry(val path: String, val baseUrl: String? = null, val port: Int? = null)

    fun transform(configFile: File? = null): RalraroConfig {
        val configDir = (configFile ?: File("ralraro.yaml")).absoluteFile.parentFile
        return RalraroConfig(
            version = RalraroConfigVersion.VERSION_1,
            specificationSources = sources.map { s ->
                val root = SpecificationSource.specRoot(configDir, s.directory, s.git)
                fun entry(e: Entry) = SpecificationSourceEntry(File(root, e.path), e.path, e.baseUrl, e.port)
                SpecificationSource(s.directory, s.git, s.branch, s.test.map(::entry), s.mock.map(::entry))
            },
            testFilter = test?.filter,
            proxyConfig = proxy,
            configFile = configFile,
        )
    }
}
