package io.ralraro.studio.application

import io.ralraro.studio.internal.settings.UncaughtExceptionLogger
import picocli.CommandLine
import kotlin.system.exitProcess

/**
 * Does the part of the maker's CLI host that loads this plug-in: a root command over the plug-in's
 * subcommands, configured by it, then run.
 */
@CommandLine.Command(name = "ralraro", mixinStandardHelpOptions = true)
class StudioCli

fun main(args: Array<String>) {
    // Installed before anything else runs, so an exception that escapes a thread without its own
    // handler goes to the logger.
    Thread.setDefaultUncaughtExceptionHandler(UncaughtExceptionLogger())
    val commandLine = CommandLine(StudioCli())
    RalraroStudioSubcommands.subcommands().forEach { commandLine.addSubcommand(it) }
    // Runs after every subcommand is added, so the configuration applies to the whole command
    // tree.
    RalraroStudioSubcommands.configure(commandLine)
    // The exit code from execute becomes the process exit status.
    exitProcess(commandLine.execute(*args))
}
