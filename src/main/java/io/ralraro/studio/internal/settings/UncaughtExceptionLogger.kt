/*
 * Logs the thread name and the exception for uncaught errors, and handles a null thread or
 * exception.
 */
package io.ralraro.studio.internal.settings

import io.ralraro.core.log.logger

class UncaughtExceptionLogger : Thread.UncaughtExceptionHandler {
    override fun uncaughtException(t: Thread?, e: Throwable?) {
        val threadName = t?.name ?: "Unknown Thread"
        logger.log("Uncaught exception in thread: $threadName")

        e?.let { logger.ofTheException(it) } ?: logger.log("No exception instance provided")
    }
}
