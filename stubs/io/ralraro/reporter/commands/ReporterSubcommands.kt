// Stands in for the maker's reporter CLI: it adds no command here.
package io.ralraro.reporter.commands

object ReporterSubcommands {
    fun subcommands(): Array<Any> = emptyArray()
}
