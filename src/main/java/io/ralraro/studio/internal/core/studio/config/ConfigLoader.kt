package io.ralraro.studio.internal.core.studio.config

import io.ralraro.studio.internal.core.studio.spec.RunMode

interface ConfigLoader {
    fun prepareConfig(config: ApiConfig, runMode: RunMode = RunMode.MOCK, saveToDisk: Boolean = false): Any

    fun isEnabled(contractPath: String, mockOrTest: Boolean = false, useResolvedPath: Boolean = false): Boolean

    /**
     * Polls every delayInMilliSeconds until ready or timeoutInMilliSeconds elapses, reporting
     * failure through the Result.
     */
    suspend fun awaitReady(contractPath: String, timeoutInMilliSeconds: Long, delayInMilliSeconds: Long): Result<Unit>
}
