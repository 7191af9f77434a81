/*
 * Contract for the mock lifecycle: startMock returns a Result of MockStartResult, stopMock takes
 * an event id and returns a Boolean, and awaitReady suspends using a millisecond timeout and
 * delay.
 */
package io.ralraro.studio.internal.core.studio.config

import io.ralraro.studio.internal.core.studio.dto.mock.MockStartResult
import io.ralraro.studio.internal.core.studio.spec.RunMode

interface MockManager {
    fun startMock(config: ApiConfig, runMode: RunMode = RunMode.MOCK, saveToDisk: Boolean = false): Result<MockStartResult>

    fun stopMock(eventId: String, deleteData: Boolean = false, useResolvedPath: Boolean = false): Boolean

    suspend fun awaitReady(eventId: String, timeoutInMilliSeconds: Long, delayInMilliSeconds: Long): Result<Unit>
}
