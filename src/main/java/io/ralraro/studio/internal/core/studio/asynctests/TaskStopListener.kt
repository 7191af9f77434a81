package io.ralraro.studio.internal.core.studio.asynctests

import io.ralraro.studio.internal.core.studio.errors.StudioStopOutOfMemoryError
import org.junit.platform.engine.TestExecutionResult
import org.junit.platform.launcher.TestExecutionListener
import org.junit.platform.launcher.TestIdentifier

/**
 * Stops a JUnit run once its task has been stopped: the error thrown from a callback escapes
 * launcher.execute, and TaskRegistry treats it as a stop.
 */
class TaskStopListener(private val key: String, private val stopped: KeyMatcher) : TestExecutionListener {
    /**
     * Checked when each test starts and when it finishes, so a stop takes effect at the next test
     * boundary.
     */
    override fun executionStarted(testIdentifier: TestIdentifier) = stopIfStopped()

    override fun executionFinished(testIdentifier: TestIdentifier, testExecutionResult: TestExecutionResult) = stopIfStopped()

    private fun stopIfStopped() {
        if (stopped.matchesKey(key)) throw StudioStopOutOfMemoryError(key)
    }
}
