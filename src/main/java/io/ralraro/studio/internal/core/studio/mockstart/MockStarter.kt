/*
 * Implementations decide when a mock described by a start result counts as up.
 */
package io.ralraro.studio.internal.core.studio.mockstart

import io.ralraro.studio.internal.core.studio.config.ApiConfig
import io.ralraro.studio.internal.core.studio.dto.mock.MockStartResult

sealed interface MockStarter {
    suspend fun awaitStartup(config: ApiConfig, result: MockStartResult): Result<Unit>
}
