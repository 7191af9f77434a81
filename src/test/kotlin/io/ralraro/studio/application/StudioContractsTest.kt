/*
 * Tests preloadContractsForStudio against a ralraro.yaml written into a temporary specs directory.
 * The config points to a local git repository built for the test and to a filesystem source. The
 * git source must be checked out under .ralraro/<repo name>, and the filesystem source must not be
 * copied. A second call must pull a newer commit, and a missing config must leave the directory
 * empty.
 */
package io.ralraro.studio.application

import org.eclipse.jgit.api.Git
import java.io.File
import java.nio.file.Files
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue

class StudioContractsTest {
    private val specDir = Files.createTempDirectory("preload").toFile()

    /** A local git repository holding specs/orders.yaml on branch main. */
    private fun contractsRepo(content: String): File = Files.createTempDirectory("contracts").toFile().also { repo ->
        File(repo, "specs").mkdirs()
        File(repo, "specs/orders.yaml").writeText(content)
        // The branch is main because the config asks for that branch.
        Git.init().setDirectory(repo).setInitialBranch("main").call().use { git ->
            git.add().addFilepattern(".").call()
            git.commit().setMessage("contracts").setAuthor("t", "t@example.com").setCommitter("t", "t@example.com").call()
        }
    }

    /**
     * Backslashes become forward slashes so a Windows path stays valid inside the double-quoted
     * YAML string, where a backslash starts an escape.
     */
    private fun writeConfig(repo: File) = File(specDir, "ralraro.yaml").writeText("""
        version: 2
        contracts:
          - git: {url: "${repo.path.replace('\\', '/')}", branch: main}
            provides: [specs/orders.yaml]
          - filesystem: {directory: local}
            consumes: [payments.yaml]
    """.trimIndent())

    @Test
    fun `studio start checks a git source out under the specs dir's ralraro folder and pulls it the next time`() {
        val repo = contractsRepo("openapi: 3.0.3")
        writeConfig(repo)
        preloadContractsForStudio(specDir)
        val checkedOut = File(specDir, ".ralraro/${repo.name}/specs/orders.yaml")
        assertEquals("openapi: 3.0.3", checkedOut.readText())
        // Only the git source is materialised.
        assertFalse(File(specDir, ".ralraro/local").exists())

        File(repo, "specs/orders.yaml").writeText("openapi: 3.1.0")
        // setAll(true) stages the changed tracked file, so the commit holds the content the second
        // preload has to pull.
        Git.open(repo).use { it.commit().setAll(true).setMessage("update").setAuthor("t", "t@example.com").setCommitter("t", "t@example.com").call() }
        preloadContractsForStudio(specDir)
        assertEquals("openapi: 3.1.0", checkedOut.readText())
    }

    @Test
    fun `studio start without a config preloads nothing`() {
        preloadContractsForStudio(specDir)
        // listFiles can return null, hence isNullOrEmpty.
        assertTrue(specDir.listFiles().isNullOrEmpty())
    }
}
