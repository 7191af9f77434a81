/*
 * Parses the studio command-line options with picocli, checks the spec directory, preloads
 * contracts and then starts the Studio server, returning a process exit code. The BootStudio
 * dependency holds the two boot steps so they can be replaced. The default one calls
 * preloadContractsForStudio and blocks the main thread on a StudioServer until shutdown. The call
 * method sets up logging and settings output first, so picocli must bind the options before it
 * runs. Any throwable during boot is logged and turned into exit code 1.
 */
package io.ralraro.studio.application

import io.ralraro.core.config.LoggingConfiguration.Companion.LoggingFromOpts
import io.ralraro.core.log.configureLogging
import io.ralraro.core.log.logger
import io.ralraro.studio.internal.core.studio.StudioServer
import io.ralraro.studio.internal.core.studio.cache.CacheDirStrategy
import io.ralraro.studio.internal.local.ProxyCommand
import io.ralraro.studio.internal.local.RunCommand
import io.ralraro.studio.internal.settings.AppSettings
import picocli.CommandLine
import java.io.File
import java.util.concurrent.Callable

@CommandLine.Command(
    name = "studio",
    mixinStandardHelpOptions = true,
    scope = CommandLine.ScopeType.INHERIT,
    subcommands = [RunCommand::class, ProxyCommand::class]
)
class RalraroStudioCommand(
    private val bootStudio: BootStudio
) : Callable<Int> {
    /**
     * Picocli builds commands through a no-argument constructor, so this one supplies the real
     * preload and server behaviour.
     */
    constructor() : this(
        object : BootStudio {
            override fun preloadContracts(specDir: File) {
                preloadContractsForStudio(specDir)
            }

            override fun startStudio(specDir: File, host: String, port: Int) {
                val server = StudioServer(specDir, AppSettings, host, port)

                // The hook is the only place the server is closed, since the join below never
                // returns normally.
                Runtime.getRuntime().addShutdownHook(Thread { ->
                    closeStudio(server)
                })

                // Keep the main thread running until a shutdown is requested.
                Thread.currentThread().join()
            }

            private fun closeStudio(server: StudioServer) {
                server.close()
            }
        }
    )

    companion object {
        fun configureLogger(verbose: Boolean?) {
            configureLogging(LoggingFromOpts(verbose = verbose))
        }
    }

    @CommandLine.Option(names = ["--debug"], description = ["Run in debug mode"])
    var debug: Boolean = false

    @CommandLine.Option(names = ["--host"], description = ["Host interface to bind Ralraro Studio to"])
    var host: String = StudioServer.DEFAULT_HOST

    @CommandLine.Option(names = ["--port"], description = ["Port to run Ralraro Studio on"])
    var port: Int = StudioServer.DEFAULT_PORT

    @CommandLine.Option(names = ["--specs-dir"], description = ["Directory containing the specifications"])
    var specDir: String = "."

    /**
     * Returns 0 only if startStudio comes back normally. With the default boot it blocks on join,
     * so a normal return happens only with a replaced BootStudio.
     */
    override fun call(): Int {
        configureLogger(debug)
        AppSettings.logSystemProperties()

        try {
            val dir = File(specDir)
            // Validate that the spec directory exists before booting Studio.
            if (!dir.exists()) {
                println("FATAL: The specified specification directory does not exist: $specDir")
                return 1
            }

            if (!dir.isDirectory) {
                println("FATAL: The specified spec directory is not a directory: $specDir")
                return 1
            }

            bootStudio.preloadContracts(dir)
            // MAX_TEST_COUNT is set only in hosted mode, and before startStudio, so it is already
            // in place when the server starts.
            if(AppSettings.runningMode == CacheDirStrategy.hosted) {
                System.setProperty("MAX_TEST_COUNT", AppSettings.maxTestCount.toString())
            }
            bootStudio.startStudio(dir, host, port)
        } catch (e: Throwable) {
            // Errors from startup, including an interrupt of the blocking join, are logged here
            // rather than thrown.
            logger.log(e)
            return 1
        }

        return 0
    }
}
