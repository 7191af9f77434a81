package io.ralraro.studio.internal.core.studio.mockstart

import io.ralraro.studio.internal.core.studio.config.ApiConfig
import io.ralraro.studio.internal.core.studio.config.MockManager
import io.ralraro.studio.internal.core.studio.dto.mock.MockStartResult

/**
 * Readiness is decided by MockManager.awaitReady on the result's event id; neither config nor the
 * port is consulted.
 */
class ReadinessMockStarter(
    private val mockManager: MockManager,
    private val timeoutMs: Long = 10_000,
    private val pollIntervalMs: Long = 200
) : MockStarter {
    override suspend fun awaitStartup(
        config: ApiConfig,
        result: MockStartResult
    ): Result<Unit> {
        return mockManager.awaitReady(result.eventId, timeoutMs, pollIntervalMs)
    }
}
