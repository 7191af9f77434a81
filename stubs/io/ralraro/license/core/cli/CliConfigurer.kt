// Stands in for the maker's CLI host hook: a plug-in hands its subcommands to the host, which lets it adjust the command line.
package io.ralraro.license.core.cli

import picocli.CommandLine

interface CliConfigurer {
    fun configure(cmdLine: CommandLine) {}
}
