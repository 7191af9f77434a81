package io.ralraro.studio.application

import io.ralraro.license.core.cli.CliConfigurer
import io.ralraro.reporter.commands.ReporterSubcommands
import picocli.CommandLine

object RalraroStudioSubcommands: CliConfigurer {
    fun subcommands(): Array<Any> {
        // The reporter subcommands are spread in after the studio command, so the studio
        // command always comes first.
        return arrayOf(
            RalraroStudioCommand(),
            *ReporterSubcommands.subcommands()
        )
    }

    override fun configure(cmdLine: CommandLine) {
        // Delegates explicitly to the CliConfigurer default; the qualified super call picks that
        // interface's implementation for this override.
        return super<CliConfigurer>.configure(cmdLine)
    }
}
