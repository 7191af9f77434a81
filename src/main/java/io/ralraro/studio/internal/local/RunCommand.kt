package io.ralraro.studio.internal.local

import io.ralraro.studio.application.RalraroStudioCommand
import java.util.concurrent.Callable
import picocli.CommandLine

@CommandLine.Command(
    name = "run",
    mixinStandardHelpOptions = true,
    description = ["Starts stubs as per ralraro.yaml (consumes) and runs contract tests (provides).", "Runs in local mode and does not start the Studio UI."],
    hidden = true
)
class RunCommand : Callable<Int> {
    @CommandLine.Option(names = ["--debug"], description = ["Run in debug mode"])
    var debug: Boolean = false

    @CommandLine.Option(names = ["-c", "--config"], description = ["Path to ralraro.yaml"], paramLabel = "config", defaultValue = "ralraro.yaml")
    lateinit var configPath: String

    @CommandLine.Option(names = ["--host"], description = ["Stub bind host"], paramLabel = "host", defaultValue = "127.0.0.1")
    lateinit var host: String

    override fun call(): Int {
        RalraroStudioCommand.configureLogger(debug)
        // The runner resolves a relative configPath against user.dir and returns 1 for a missing
        // config or any failure, and 0 only when the tests and the Kafka mocks both pass.
        val runner = ContractTestRunner(configPath, host)
        return runner.run()
    }
}
