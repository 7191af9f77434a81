/*
 * Declares one callback for publishing a test's data under a run id and operation key, together
 * with the recording session.
 */
package io.ralraro.studio.internal.core.studio.asynctests

import io.ralraro.studio.internal.core.studio.dto.DataRepresentation
import io.ralraro.studio.internal.core.studio.dto.TestData

interface TestDataSink {
    fun publish(runId: String, operationKey: DataRepresentation, testData: TestData, session: RecordCollector)
}
