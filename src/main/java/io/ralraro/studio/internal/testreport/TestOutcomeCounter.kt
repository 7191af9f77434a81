/*
 * A JUnit Platform listener that counts finished tests by outcome and maps the result to an exit
 * code.
 */
package io.ralraro.studio.internal.testreport

import org.junit.platform.engine.TestExecutionResult
import org.junit.platform.launcher.TestExecutionListener
import org.junit.platform.launcher.TestIdentifier

class TestOutcomeCounter : TestExecutionListener {
    var total = 0
    var failed = 0
    var aborted = 0

    override fun executionFinished(testIdentifier: TestIdentifier, result: TestExecutionResult) {
        // Containers such as test classes are skipped, so total counts only actual tests.
        if (!testIdentifier.isTest) return
        val status = result.status ?: return
        total++
        when (status) {
            TestExecutionResult.Status.FAILED -> failed++
            TestExecutionResult.Status.ABORTED -> aborted++
            TestExecutionResult.Status.SUCCESSFUL -> Unit
        }
    }

    /**
     * Aborted tests do not count against it: with failed 0 and aborted 2, the exit code is 0.
     */
    val exitCode: Int get() = if (failed == 0) 0 else 1
}
