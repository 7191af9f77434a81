/*
 * Holds a contract file so its async tests can be started later through the runner's async test
 * runner, given only a bootstrap URL.
 */
package io.ralraro.studio.internal.core.studio.events

import io.ralraro.studio.internal.core.studio.dto.AsyncTestRequest
import java.io.File

internal class AsyncTestLambda(
    private val runner: SpecRunner,
    private val file: File,
) {
    /**
     * This always passes dryRun = true, and the returned Boolean is whatever runTests reports.
     */
    suspend fun runAsync(value: String): Boolean =
        runner.studioSupport.asyncTestRunner.runTests(
            bootstrapUrl = value,
            request = AsyncTestRequest(contractFile = file.path),
            dryRun = true,
        )
}
