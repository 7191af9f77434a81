/*
 * Probes an AsyncAPI mock's port until it accepts connections, but only for an in-memory broker
 * with a real port; otherwise it succeeds at once.
 */
package io.ralraro.studio.internal.core.studio.mockstart

import io.ralraro.studio.internal.core.studio.config.ApiConfig
import io.ralraro.studio.internal.core.studio.config.AsyncApiConfig
import io.ralraro.studio.internal.core.studio.dto.mock.MockStartResult

class TimeoutMockStarter(
    private val timeoutMs: Long = 10_000,
    private val pollIntervalMs: Long = 200,
    private val connectTimeoutMs: Long = 500
) : MockStarter {
    override suspend fun awaitStartup(
        config: ApiConfig,
        result: MockStartResult
    ): Result<Unit> {
        // The factory creates this starter only for AsyncApiConfig, so the cast holds there. By
        // default it allows 10 s in total, polling every 200 ms with 500 ms connect attempts.
        val isAsyncInMemory = (config as AsyncApiConfig).isInMemoryBroker && result.port > 0
        return if(isAsyncInMemory) {
            PortProbe.waitForPort(
                result,
                timeoutMs,
                pollIntervalMs,
                connectTimeoutMs
            )
        } else Result.success(Unit)
    }
}
