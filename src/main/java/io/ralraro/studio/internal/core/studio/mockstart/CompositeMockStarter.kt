/*
 * Chains startup checks as one MockStarter, awaiting each in list order; the first failure is
 * returned immediately, and an empty list succeeds.
 */
package io.ralraro.studio.internal.core.studio.mockstart

import io.ralraro.studio.internal.core.studio.config.ApiConfig
import io.ralraro.studio.internal.core.studio.dto.mock.MockStartResult

class CompositeMockStarter(private val starters: List<MockStarter>) : MockStarter {
    override suspend fun awaitStartup(config: ApiConfig, result: MockStartResult): Result<Unit> {
        for (starter in starters) {
            val res = starter.awaitStartup(config, result)
            if (res.isFailure) return res
        }
        return Result.success(Unit)
    }
}
