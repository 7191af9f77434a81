// Stands in for the maker's core logging library: prints to the console; debug lines only with --debug.
package io.ralraro.core.log

import io.ralraro.core.config.LoggingConfiguration

class Logger {
    @Volatile
    var verbose: Boolean = false
    private val indentation = ThreadLocal.withInitial { 0 }

    fun log(message: String) = println(" ".repeat(indentation.get()) + message)
    fun log(e: Throwable) = log(e, e.message ?: e.javaClass.name)
    fun log(e: Throwable, message: String) {
        log(message)
        if (verbose) e.printStackTrace(System.out) else e.cause?.message?.let { log("  caused by: $it") }
    }
    fun debug(message: String) { if (verbose) log(message) }
    fun debug(e: Throwable) { if (verbose) log(e) }
    fun boundary() = log("--------------------")
    fun ofTheException(e: Throwable) { log(e); e.printStackTrace(System.out) }
    fun withIndentation(count: Int, block: () -> Unit) {
        val before = indentation.get()
        indentation.set(before + count)
        try { block() } finally { indentation.set(before) }
    }
}

val logger = Logger()

fun configureLogging(config: LoggingConfiguration) {
    logger.verbose = config.verbose
}

fun consoleLog(message: String) = logger.log(message)
fun consoleLog(e: Throwable) = logger.log(e)
fun consoleLog(e: Throwable, message: String) = logger.log(e, message)
