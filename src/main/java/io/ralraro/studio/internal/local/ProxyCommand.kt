/*
 * Picocli command that loads the config, starts a ProxyMockServer on the given host, and restarts
 * it whenever watched files change. The watched paths are the proxy's mock specifications plus
 * those of their example directories that exist, all made canonical. A shutdown hook registered
 * before the start closes the proxy. An InterruptedException ends the command with 0, and any
 * other error is logged and gives 1.
 */
package io.ralraro.studio.internal.local

import io.ralraro.core.RalraroConfig
import io.ralraro.core.examples.module.ExampleModule
import io.ralraro.core.loadRalraroConfig
import io.ralraro.core.log.consoleLog
import io.ralraro.core.utilities.StubServerWatcher
import io.ralraro.studio.application.RalraroStudioCommand
import io.ralraro.studio.internal.proxy.ProxyMockServer
import java.util.concurrent.Callable
import picocli.CommandLine

@CommandLine.Command(
    name = "proxy",
    mixinStandardHelpOptions = true,
    description = ["Starts proxy as per ralraro.yaml (proxy) and stars mocks based on consumes section of proxy config"],
    hidden = true
)
class ProxyCommand : Callable<Int> {
    @CommandLine.Option(names = ["--debug"], description = ["Run in debug mode"])
    var debug: Boolean = false

    @CommandLine.Option(names = ["-c", "--config"], description = ["Path to ralraro.yaml"], paramLabel = "config", defaultValue = "ralraro.yaml")
    lateinit var configPath: String

    @CommandLine.Option(names = ["--host"], description = ["Proxy bind host"], paramLabel = "host", defaultValue = "localhost")
    lateinit var host: String

    override fun call(): Int {
        RalraroStudioCommand.configureLogger(debug)
        try {
            consoleLog("Starting Proxy and Mock Servers...")
            val config = loadRalraroConfig(configPath)
            val proxy = ProxyMockServer(config, host)
            // buildWatcher runs first, so a missing proxy config throws before the proxy starts or
            // a hook is registered.
            startServers(buildWatcher(config), proxy)
            return 0
        } catch (e: InterruptedException) {
            return 0
        } catch (e: Throwable) {
            consoleLog(e)
            return 1
        }
    }

    private fun startServers(watcher: StubServerWatcher, proxy: ProxyMockServer) {
        // The hook is registered before start, so a shutdown that happens during startup still
        // closes the proxy.
        Runtime.getRuntime().addShutdownHook(Thread { shutdownServers(proxy) })
        proxy.start()
        // call returns 0 only after watchForChanges returns, and each detected change restarts the
        // whole proxy.
        watcher.watchForChanges { proxy.restart() }
    }

    private fun buildWatcher(config: RalraroConfig): StubServerWatcher {
        val proxyConfig = config.proxyConfig ?: throw IllegalStateException("Missing proxy config")
        val specifications = proxyConfig.mockSpecifications()
        val exampleModule = ExampleModule(config)
        val exampleDirs = specifications.flatMap { contractSpec ->
            exampleModule.getExamplesDirPaths(contractSpec)
        }
        // Example directories that do not exist are dropped, but specification files are kept
        // whether or not they exist.
        val paths = (specifications + exampleDirs.filter { it.exists() })
            .map { it.canonicalFile }
            .map { it.canonicalPath }
        return StubServerWatcher(paths)
    }

    private fun shutdownServers(proxy: ProxyMockServer) {
        try {
            consoleLog("Shutting down proxy and mock servers...")
            proxy.close()
        } catch (e: Throwable) {
            consoleLog(e, "Error during shutdown: ${e.message}")
        }
    }
}
