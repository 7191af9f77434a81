/*
 * Holds a spec file, a test name and a spec type so that a single contract test can be run later
 * against a given base URL.
 */
package io.ralraro.studio.internal.core.studio.events

import io.ralraro.studio.internal.core.studio.dto.TestRequest
import io.ralraro.studio.internal.core.studio.spec.SpecType
import java.io.File

internal class TestRunLambda(
    private val runner: SpecRunner,
    private val file: File,
    private val testName: String,
    private val specType: SpecType,
) {
    /**
     * This always passes dryRun = true, and the request carries only the file's path, not its
     * contents.
     */
    suspend fun runTest(value: String): Boolean =
        runner.studioSupport.contractTestService.runTest(
            specType = specType,
            baseUrl = value,
            request = TestRequest(spec = file.path, testName = testName),
            dryRun = true,
        )
}
