// Stands in for the maker's contract-source library: a config's contract sources (a directory, or a git
// repository cloned or pulled with JGit under the working directory, <specs-dir>/.ralraro), the selection
// of their contracts, and the path record of one contract (its base dir, base URL and example dirs).
package io.ralraro.core.utilities

import io.ralraro.core.log.logger
import org.eclipse.jgit.api.Git
import java.io.File
import org.eclipse.jgit.storage.file.FileRepositoryBuilder

data class ContractPathData(
    val baseDir: String = "",
    val path: String,
    val provides: String? = null,
    val baseUrl: String? = null,
    val lenientMode: Boolean = false,
    val exampleDirs: List<String> = emptyList(),
)

/** Picks the contracts (paths as written in the config) of a source. */
class ContractsSelectorPredicate(private val select: (ContractSource) -> List<String>) {
    fun select(source: ContractSource): List<String> = select.invoke(source)
}

sealed interface ContractSource {
    val testContracts: List<String>
    val stubContracts: List<String>

    /** Makes the selected contracts available on disk and returns where they are. */
    fun loadContracts(selector: ContractsSelectorPredicate, workingDirectory: String, configFilePath: String): List<ContractPathData>
}

data class FileSystemContractSource(
    val directory: String,
    override val testContracts: List<String>,
    override val stubContracts: List<String>,
) : ContractSource {
    override fun loadContracts(selector: ContractsSelectorPredicate, workingDirectory: String, configFilePath: String): List<ContractPathData> {
        val configDir = File(configFilePath).absoluteFile.parentFile
        val root = File(directory).let { if (it.isAbsolute) it else File(configDir, directory) }.normalize()
        return selector.select(this).map { ContractPathData(root.path, File(root, it).normalize().path, provides = it) }
    }
}

data class GitContractSource(
    val url: String,
    val branch: String?,
    val directory: String,
    override val testContracts: List<String>,
    override val stubContracts: List<String>,
    val useCurrentBranch: Boolean = false,
) : ContractSource {
    override fun loadContracts(selector: ContractsSelectorPredicate, workingDirectory: String, configFilePath: String): List<ContractPathData> {
        val checkout = File(workingDirectory, repoName(url))
        val repoUrl = File(url).takeIf { !url.contains("://") && !url.contains('@') && !it.isAbsolute }
            ?.let { File(File(configFilePath).absoluteFile.parentFile, url).path } ?: url
        // With useCurrentBranch the branch of the config's own repository is taken, when there is one.
        val wanted = (if (useCurrentBranch) currentBranchOf(File(configFilePath).absoluteFile.parentFile) else null) ?: branch
        if (File(checkout, ".git").isDirectory) {
            Git.open(checkout).use { git ->
                logger.log("Updating contracts in ${checkout.path} from $repoUrl")
                wanted?.let { b -> if (git.repository.branch != b) git.checkout().setName(b).call() }
                git.pull().call()
            }
        } else {
            logger.log("Cloning $repoUrl into ${checkout.path}")
            checkout.parentFile.mkdirs()
            Git.cloneRepository().setURI(repoUrl).setDirectory(checkout).apply { wanted?.let { setBranch(it) } }.call().close()
        }
        val root = if (directory.isBlank() || directory == ".") checkout else File(checkout, directory)
        return selector.select(this).map { ContractPathData(root.path, File(root, it).normalize().path, provides = it) }
    }

    companion object {
        fun repoName(url: String): String = url.trimEnd('/').substringAfterLast('/').substringAfterLast(':').removeSuffix(".git").ifBlank { "repo" }

        private fun currentBranchOf(dir: File): String? = runCatching {
            FileRepositoryBuilder().findGitDir(dir).build().use { it.branch }
        }.getOrNull()
    }
}
