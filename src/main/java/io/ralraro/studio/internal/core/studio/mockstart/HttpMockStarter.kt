/*
 * Waits until a started mock accepts TCP connections on its reported port by passing this
 * starter's timeout, poll interval and connect timeout to PortProbe; config is not consulted.
 */
package io.ralraro.studio.internal.core.studio.mockstart

import io.ralraro.studio.internal.core.studio.config.ApiConfig
import io.ralraro.studio.internal.core.studio.dto.mock.MockStartResult

class HttpMockStarter(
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
