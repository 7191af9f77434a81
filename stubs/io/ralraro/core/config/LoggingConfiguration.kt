// Stands in for the maker's logging settings: only the verbosity flag that --debug sets.
package io.ralraro.core.config

data class LoggingConfiguration(val verbose: Boolean) {
    companion object {
        fun LoggingFromOpts(verbose: Boolean?): LoggingConfiguration = LoggingConfiguration(verbose == true)
    }
}
