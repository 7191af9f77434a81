/*
 * Lifecycle contract for mock servers: start, stop, base URL, timeout check, running state, and
 * last error.
 */
package io.ralraro.studio.internal.core.studio.mock

sealed interface MockServer {
    fun start()

    fun stop()

    fun getBaseUrl(): String

    fun isTimedOut(timeoutSeconds: Long): Boolean

    fun isRunning(): Boolean

    fun error(): Throwable?
}
