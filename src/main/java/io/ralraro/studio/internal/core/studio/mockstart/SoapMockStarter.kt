/*
 * Waits for the mock's reported port to accept a local TCP connection through PortProbe, ignoring
 * config; a port of zero or less counts as started at once.
 */
package io.ralraro.studio.internal.core.studio.mockstart

import io.ralraro.studio.internal.core.studio.config.ApiConfig
import io.ralraro.studio.internal.core.studio.dto.mock.MockStartResult

class SoapMockStarter(
    private val timeoutMs: Long = 10_000,
    private val pollIntervalMs: Long = 200,
    private val connectTimeoutMs: Long = 500
) : MockStarter {
    override suspend fun awaitStartup(
        config: ApiConfig,
        result: MockStartResult
    ): Result<Unit> {
        return PortProbe.waitForPort(result, timeoutMs, pollIntervalMs, connectTimeoutMs)
    }
}
