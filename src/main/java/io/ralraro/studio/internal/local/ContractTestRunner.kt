/*
 * Runs contract tests locally: it checks that the config file exists, starts a contract stub and a
 * Kafka mock session, then runs RalraroJUnitSupport through the JUnit Platform launcher and merges
 * both results into one exit code. Settings reach the JUnit class through a static staging holder
 * that must be filled before the launcher executes, and a TestOutcomeCounter listener collects the
 * test result. The session is closed before its failures are read, and the finally block closes
 * whatever is still open.
 */
package io.ralraro.studio.internal.local

import io.ralraro.core.log.logger
import io.ralraro.core.utilities.exceptionCauseMessage
import io.ralraro.stub.ContractStub
import io.ralraro.stub.createStub
import io.ralraro.studio.internal.asyncmock.KafkaMockSession
import io.ralraro.studio.internal.testreport.TestOutcomeCounter
import io.ralraro.test.ContractTestSettings
import io.ralraro.test.RalraroJUnitSupport
import java.io.File
import org.junit.platform.engine.discovery.DiscoverySelectors
import org.junit.platform.launcher.core.LauncherDiscoveryRequestBuilder
import org.junit.platform.launcher.core.LauncherFactory

class ContractTestRunner(private val configPath: String, private val host: String) {
    private val workingDir = File(System.getProperty("user.dir")).canonicalFile
    /**
     * Relative paths resolve against user.dir and are made canonical, so "ralraro.yaml" run from
     * /proj becomes /proj/ralraro.yaml.
     */
    private val configFile = if (File(configPath).isAbsolute) File(configPath) else workingDir.resolve(configPath).canonicalFile

    fun run(): Int {
        // A missing config returns 1 before any stub or session is started, so there is nothing to
        // close.
        if (!configFile.exists()) {
            logger.log(exceptionCauseMessage(IllegalStateException("ralraro config not found at: ${configFile.path}")))
            return 1
        }

        var stub: ContractStub? = null
        var session: KafkaMockSession? = null
        return try {
            stub = createStub(timeoutMillis = 2000L, givenConfigFileName = configPath)
            session = KafkaMockSession.start(configFile, host, workingDir)
            val testExitCode = runContractTests()
            // The session is closed before its failure exit code and messages are read, and
            // runCatching keeps an error on close from losing the test result.
            runCatching { session?.close() }

            val kafkaErrors = session.failureExitCode()
            if (kafkaErrors != 0) {
                logger.log("Kafka mock errors detected:")
                session.getFailureMessages().forEach { logger.log(it) }
            }
            // Already closed above; keeps the finally block from closing it again
            session = null

            // Gives 0 only when the tests and the Kafka mock both report 0, for example tests 0
            // and Kafka 2 gives 1.
            if (testExitCode != 0 || kafkaErrors != 0) 1 else 0
        } catch (e: Throwable) {
            logger.log(exceptionCauseMessage(e))
            1
        } finally {
            // Each close is wrapped separately, so a failing stub close still lets the session
            // close.
            runCatching { stub?.close() }
            runCatching { session?.close() }
        }
    }

    private fun runContractTests(): Int {
        logger.log("Running contract tests using config: ${configFile.path}")

        val launcher = LauncherFactory.create()
        val request = LauncherDiscoveryRequestBuilder.request()
            .selectors(DiscoverySelectors.selectClass(RalraroJUnitSupport::class.java))
            .build()

        val baseSettings = ContractTestSettings(
            null,
            null,
            "",
            configFile.path,
            null,
            File("build/reports/ralraro").canonicalPath,
            emptyList(),
            null,
        )

        // The settings go through static staging because JUnit creates RalraroJUnitSupport
        // itself; they must be set before execute is called.
        RalraroJUnitSupport.settingsStaging.set(baseSettings)
        val counter = TestOutcomeCounter()
        launcher.registerTestExecutionListeners(counter)
        launcher.execute(request)
        // The counter is read only after execute returns, once the listener has seen every test
        // outcome.
        return counter.exitCode
    }
}
