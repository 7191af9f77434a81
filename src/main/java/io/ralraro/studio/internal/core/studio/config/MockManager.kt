package io.ralraro.studio.internal.core.studio.config

import io.ralraro.studio.internal.core.studio.dto.mock.MockStartResult
import io.ralraro.studio.internal.core.studio.spec.RunMode

interface MockManager {
    fun prepareConfig(config: ApiConfig, runMode: RunMode = RunMode.MOCK, saveToDisk: Boolean = false): Result<MockStartResult>

    fun isEnabled(contractPath: String, deleteData: Boolean = false, useResolvedPath: Boolean = false): Boolean

    /**
     * Polls every delayInMilliSeconds until ready or timeoutInMilliSeconds elapses, reporting
     * failure through the Result.
     */
    suspend fun awaitReady(contractPath: String, timeoutInMilliSeconds: Long, delayInMilliSeconds: Long): Result<Unit>
}
