/*
 * Polls a localhost TCP port until a connection succeeds or a deadline passes, and reports the
 * outcome as a Result instead of throwing.
 */
package io.ralraro.studio.internal.core.studio.mockstart

import io.ralraro.core.pattern.ContractException
import io.ralraro.studio.internal.core.studio.dto.mock.MockStartResult
import kotlinx.coroutines.delay
import java.net.InetSocketAddress
import java.net.Socket

object PortProbe {
    private const val DEFAULT_TIMEOUT_MS: Long = 10_000
    private const val DEFAULT_POLL_INTERVAL_MS: Long = 200
    private const val DEFAULT_CONNECT_TIMEOUT_MS: Long = 500

    private suspend fun awaitPort(
        result: MockStartResult,
        timeoutMs: Long,
        pollIntervalMs: Long,
        connectTimeoutMs: Long
    ): Result<Unit> {
        // No port to probe, so there is nothing to wait for
        if (result.port <= 0) return Result.success(Unit)

        // The deadline is checked only before each attempt, so a connect started just before it
        // can overrun by up to connectTimeoutMs; a timeoutMs of zero or less fails without
        // probing.
        val deadline = System.currentTimeMillis() + timeoutMs
        while (System.currentTimeMillis() < deadline) {
            if (isPortOpen("localhost", result.port, connectTimeoutMs)) return Result.success(Unit)
            // With the defaults 10000/200/500, attempts refused at once allow about 50 tries,
            // while attempts that hit the full 500 ms connect timeout allow about 14.
            delay(pollIntervalMs)
        }

        return Result.failure(
            ContractException("Timed out waiting for mock port ${result.port} to accept connections")
        )
    }

    private fun isPortOpen(host: String, port: Int, connectTimeoutMs: Long): Boolean {
        // Any exception from connecting counts as closed; use closes the socket after a successful
        // connect.
        return runCatching {
            Socket().use { socket ->
                socket.connect(InetSocketAddress(host, port), connectTimeoutMs.toInt())
            }
        }.isSuccess
    }

    suspend fun waitForPort(
        result: MockStartResult,
        timeoutMs: Long,
        pollIntervalMs: Long,
        connectTimeoutMs: Long
    ): Result<Unit> = awaitPort(result, timeoutMs, pollIntervalMs, connectTimeoutMs)
}
