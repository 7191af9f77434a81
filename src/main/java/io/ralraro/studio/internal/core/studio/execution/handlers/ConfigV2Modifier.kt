/*
 * Holds a version-2 config together with the file it came from, and returns updated copies when a
 * proxy, a provided spec or a consumed spec is added; save writes the held config back to that
 * file. Adding a spec finds the first file-system contract whose directory contains the spec file.
 * It then re-resolves the matching entries or appends new ones, and if no contract matches it
 * appends a new contract rooted at the config directory. Provided specs also merge their
 * exclusions into the test filter. self upgrades to a version-3 modifier and fromV1 builds this
 * class from a version-1 config.
 */
package io.ralraro.studio.internal.core.studio.execution.handlers

import io.ralraro.core.ProxyConfig
import io.ralraro.core.TestConfiguration
import io.ralraro.core.config.RalraroConfigVersion
import io.ralraro.core.config.v1.RalraroConfigV1
import io.ralraro.core.config.v2.ContractConfig
import io.ralraro.core.config.v2.SpecExecutionConfig
import io.ralraro.core.config.v2.RalraroConfigV2
import io.ralraro.core.config.v3.RalraroConfigV3
import io.ralraro.studio.internal.core.studio.dto.ConsumedSpec
import io.ralraro.studio.internal.core.studio.dto.ProvidedSpec
import io.ralraro.studio.internal.core.studio.dto.TestDataRequest
import io.ralraro.studio.internal.core.studio.config2.ConfigLoader
import io.ralraro.studio.internal.core.studio.config2.ConfigTemplateIndex
import io.ralraro.studio.internal.core.studio.modifier.ConfigV3Modifier
import java.io.File

internal data class ConfigV2Modifier(
    private val config: RalraroConfigV2,
    override val configFile: File,
    override val configSubstitution: ConfigTemplateIndex = ConfigTemplateIndex.empty()
) : ConfigLoader() {
    override val version: RalraroConfigVersion = config.version
    override fun save() = configFile.writeText(serializeV2(config))

    /**
     * Converts with transform(null) followed by RalraroConfigV3.loadFrom, keeping the same file
     * and substitution index.
     */
    override fun self(): ConfigLoader {
        return ConfigV3Modifier(
            config = config.transform(null).let(RalraroConfigV3::loadFrom),
            configFile = configFile,
            configSubstitution = configSubstitution
        )
    }

    /**
     * The proxy section is replaced wholesale, and every other part of the config is kept.
     */
    override fun withProxy(proxy: ProxyConfig): ConfigV2Modifier {
        return copy(config = config.copy(proxy = proxy))
    }

    override fun withProvidedSpec(providedSpec: ProvidedSpec): ConfigLoader {
        // The request path is used as a file path, so a relative one resolves against the process
        // working directory when canonicalized.
        val requestFile = File(providedSpec.specification)
        val updatedContracts =
            updateContracts(
                requestFile = requestFile,
                existingSpecs = ::providesOf,
                replaceSpecs = ::withProvides,
                fallbackSpecs = { specPath -> providedSpecsFor(requestFile, providedSpec, specPath) },
                wrapSpecs = ::wrapProvides,
                expandSpec = { existing, specPath -> expandProvided(requestFile, providedSpec, existing, specPath) }
            )
        val withContracts = copy(config = config.copy(contracts = updatedContracts))
        // The filter is applied to the copy that already holds the new contracts, so returning
        // early from applyTestFilter still keeps them; consumed specs never touch the filter.
        return withContracts.applyTestFilter(providedSpec)
    }

    override fun withConsumedSpec(consumedSpec: ConsumedSpec): ConfigLoader {
        val requestFile = File(consumedSpec.specification)
        val updatedContracts =
            updateContracts(
                requestFile = requestFile,
                existingSpecs = ::consumesOf,
                replaceSpecs = ::withConsumes,
                fallbackSpecs = { specPath -> consumedSpecsFor(requestFile, consumedSpec, specPath) },
                wrapSpecs = ::wrapConsumes,
                expandSpec = { existing, specPath -> expandConsumed(requestFile, consumedSpec, existing, specPath) }
            )
        return copy(config = config.copy(contracts = updatedContracts))
    }

    private fun applyTestFilter(providedSpec: ProvidedSpec): ConfigLoader {
        // A null combined filter returns this copy unchanged.
        val combinedFilter =
            TestDataRequest.combinedOpenApiFilter(config.test?.filter, providedSpec.exclusions) ?: return this
        // A missing test section starts from a default TestConfiguration so the filter has a place
        // to go.
        val testConfig = config.test ?: TestConfiguration()
        return copy(config = config.copy(test = testConfig.copy(filter = combinedFilter)))
    }

    // Adds or expands the spec in the contract whose directory contains the spec file;
    // if no contract contains it, a new contract rooted at the config directory is appended.
    private fun updateContracts(
        requestFile: File,
        existingSpecs: ContractConfig.() -> List<SpecExecutionConfig>?,
        replaceSpecs: ContractConfig.(List<SpecExecutionConfig>) -> ContractConfig,
        fallbackSpecs: (String) -> List<SpecExecutionConfig>,
        wrapSpecs: (List<SpecExecutionConfig>) -> ContractConfig,
        expandSpec: ((List<SpecExecutionConfig>, String) -> List<SpecExecutionConfig>)? = null
    ): List<ContractConfig> {
        // Non-file-system sources are skipped. When contract directories nest, the first listed
        // match wins: with contracts at "." and "specs", specs/a.yaml goes to whichever one
        // appears first.
        val contractIndex =
            config.contracts.indexOfFirst { contract ->
                val source = contract.contractSource as? ContractConfig.FileSystemContractSource ?: return@indexOfFirst false
                isInsideContractDir(source, requestFile)
            }
        if (contractIndex < 0) {
            // The path is taken relative to the config directory, which matches the "." directory
            // that wrapSpecs gives the appended contract.
            val relative = relativeSpecPath(
                ContractConfig.FileSystemContractSource(directory = "."),
                requestFile
            )
            return config.contracts + wrapSpecs(fallbackSpecs(relative))
        }

        val existingContract = config.contracts[contractIndex]
        val source = existingContract.contractSource as? ContractConfig.FileSystemContractSource ?: return config.contracts
        val relative = relativeSpecPath(source, requestFile)
        val existing = existingSpecs(existingContract).orEmpty()
        // An entry may name several spec paths, so all of them are flattened before matching.
        val existingSpecValues = existing.flatMap { it.specs() }
        val updated =
            if (relative.hasSpecPath(existingSpecValues)) expandSpec?.invoke(existing, relative) ?: existing
            else existing + fallbackSpecs(relative)
        // When the result equals the old list, the contracts list is returned as is instead of
        // being rebuilt.
        if (updated == existing) return config.contracts
        val mutable = config.contracts.toMutableList()
        // Only the matched contract is replaced, and the order of all contracts is kept.
        mutable[contractIndex] = replaceSpecs(existingContract, updated)
        return mutable
    }

    private fun isInsideContractDir(source: ContractConfig.FileSystemContractSource, specFile: File): Boolean {
        // Canonical paths resolve "." and ".." before comparing. Path.startsWith matches whole
        // name elements, so contracts/a does not contain contracts/ab/x.yaml.
        val directory = contractDirectory(source).canonicalFile.toPath()
        return specFile.canonicalFile.toPath().startsWith(directory)
    }

    // Falls back to the spec file's own path when it cannot be made relative to the contract directory.
    private fun relativeSpecPath(source: ContractConfig.FileSystemContractSource, specFile: File): String {
        return runCatching {
            val contractsDir = contractDirectory(source).toCanonicalFile().toPath()
            val requestPath = specFile.toCanonicalFile().toPath()
            // With the config in /p and the spec at /p/specs/a.yaml, this gives specs/a.yaml, the
            // form that is stored in and compared with contract entries.
            contractsDir.relativize(requestPath).normalizePath()
        }.getOrElse { specFile.toCanonicalFile().toPath().normalizePath() }
    }

    private fun contractDirectory(source: ContractConfig.FileSystemContractSource): File {
        // A blank or "." directory means the config file's own directory. Any other value is
        // resolved against it, so "specs" next to /p/config.yaml gives /p/specs.
        return if (source.directory.isBlank() || source.directory == ".") {
            configFile.parentFile
        } else {
            File(configFile.parentFile, source.directory)
        }
    }

    private fun String.hasSpecPath(specs: List<String>?): Boolean =
        !specs.isNullOrEmpty() && specs.any { it.normalizeSeparators() == this }

    private fun providesOf(contract: ContractConfig) = contract.provides

    private fun withProvides(contract: ContractConfig, specs: List<SpecExecutionConfig>) = contract.copy(provides = specs)

    private fun providedSpecsFor(requestFile: File, providedSpec: ProvidedSpec, specPath: String): List<SpecExecutionConfig> {
        // A new entry starts as a plain string holding only the relative path. The request is
        // copied with that path, so resolution sees the same form that is stored.
        return SpecExecutionResolver.resolveProvided(
            file = requestFile,
            config = SpecExecutionConfig.StringValue(specPath),
            spec = providedSpec.copy(specification = specPath)
        )
    }

    /**
     * Appended contracts always use the config directory as their source, which is why the
     * fallback path was made relative to it.
     */
    private fun wrapProvides(specs: List<SpecExecutionConfig>): ContractConfig {
        return ContractConfig(
            contractSource = ContractConfig.FileSystemContractSource(directory = "."),
            provides = specs
        )
    }

    private fun expandProvided(
        requestFile: File,
        providedSpec: ProvidedSpec,
        existing: List<SpecExecutionConfig>,
        specPath: String
    ): List<SpecExecutionConfig> {
        // Entries that do not name specPath pass through unchanged. A matching entry is passed to
        // resolveProvided with its current config, so its existing settings feed the result, which
        // may be any number of entries.
        return existing.flatMap { spec ->
            when {
                !specPath.hasSpecPath(spec.specs()) -> listOf(spec)
                else -> SpecExecutionResolver.resolveProvided(
                    file = requestFile,
                    config = spec,
                    spec = providedSpec.copy(specification = specPath)
                )
            }
        }
    }

    private fun consumesOf(contract: ContractConfig) = contract.consumes

    private fun withConsumes(contract: ContractConfig, specs: List<SpecExecutionConfig>) = contract.copy(consumes = specs)

    private fun consumedSpecsFor(requestFile: File, consumedSpec: ConsumedSpec, specPath: String): List<SpecExecutionConfig> {
        // Same as providedSpecsFor, but the new entry is resolved through resolveConsumed for the
        // consumes list.
        return SpecExecutionResolver.resolveConsumed(
            file = requestFile,
            config = SpecExecutionConfig.StringValue(specPath),
            spec = consumedSpec.copy(specification = specPath)
        )
    }

    private fun wrapConsumes(specs: List<SpecExecutionConfig>): ContractConfig {
        // Like wrapProvides, except the new contract carries the specs under consumes.
        return ContractConfig(
            contractSource = ContractConfig.FileSystemContractSource(directory = "."),
            consumes = specs
        )
    }

    private fun expandConsumed(
        requestFile: File,
        consumedSpec: ConsumedSpec,
        existing: List<SpecExecutionConfig>,
        specPath: String
    ): List<SpecExecutionConfig> {
        // As in expandProvided, only entries naming specPath are re-resolved, here through
        // resolveConsumed; all others are kept unchanged.
        return existing.flatMap { spec ->
            when {
                !specPath.hasSpecPath(spec.specs()) -> listOf(spec)
                else -> SpecExecutionResolver.resolveConsumed(
                    file = requestFile,
                    config = spec,
                    spec = consumedSpec.copy(specification = specPath)
                )
            }
        }
    }

    companion object {
        /**
         * Upgrades with transform(null) followed by RalraroConfigV2.loadFrom, so a version-1 file
         * is edited in version-2 form, keeping its path and substitution index.
         */
        fun fromV1(config: RalraroConfigV1, configFile: File, substitution: ConfigTemplateIndex): ConfigV2Modifier {
            return ConfigV2Modifier(
                config = config.transform(null).let(RalraroConfigV2::loadFrom),
                configFile = configFile,
                configSubstitution = substitution
            )
        }
    }
}
