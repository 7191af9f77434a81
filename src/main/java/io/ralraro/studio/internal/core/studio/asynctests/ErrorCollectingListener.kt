/*
 * Gathers errors from a JUnit Platform run and turns them into at most one prerequisite error
 * event. As a listener, it queues the throwable of each failed test leaf. Separately,
 * recordFailure holds the latest Result.Failure. buildPrerequisiteError reads both stores, turns
 * each into text, merges identical texts with a repeat count and picks a title from which sources
 * contributed. Both stores are concurrent types, so callbacks and recording may come from
 * different threads, and nothing shown clears them, so one instance keeps accumulating.
 */
package io.ralraro.studio.internal.core.studio.asynctests

import io.ralraro.core.Result
import io.ralraro.core.pattern.ContractException
import io.ralraro.studio.internal.core.studio.dto.PrerequisiteErrorEvent
import org.junit.platform.engine.TestExecutionResult
import org.junit.platform.launcher.TestExecutionListener
import org.junit.platform.launcher.TestIdentifier
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.atomic.AtomicReference

class ErrorCollectingListener : TestExecutionListener {
    private val throwables = ConcurrentLinkedQueue<Throwable>()
    private val latestFailure = AtomicReference<Result.Failure?>(null)

    override fun executionFinished(testIdentifier: TestIdentifier, testExecutionResult: TestExecutionResult) {
        // Only leaf tests that ended FAILED are kept; aborted or successful tests and failed
        // containers such as engine or class nodes are ignored.
        if (!testIdentifier.isTest || testExecutionResult.status != TestExecutionResult.Status.FAILED) return
        // A failed result that carries no throwable adds nothing.
        testExecutionResult.throwable.ifPresent { throwables.add(it) }
    }

    /**
     * Later failures overwrite earlier ones, so this keeps the most recently recorded failure;
     * successes never clear it.
     */
    fun recordFailure(result: Result) {
        if (result is Result.Failure) {
            latestFailure.set(result)
        }
    }

    fun buildPrerequisiteError(executedTestCount: Int): PrerequisiteErrorEvent? {
        // Callers pass the number of tests that ran: throwables count only when none could run;
        // failures of tests that did run are left out of the report.
        val hasThrowables = executedTestCount == 0 && throwables.isNotEmpty()
        val hasFailure = latestFailure.get() != null
        if (!hasThrowables && !hasFailure) return null

        val messages = collectErrorMessages(hasThrowables, hasFailure)
        // Both flags can be set while every message turns out blank, for example a throwable whose
        // message is an empty string, so no event is produced then.
        if (messages.isEmpty()) return null

        // For example, a failed recorded result with tests that did run gives only hasFailure, so
        // the title is the governance one.
        val message = when {
            hasThrowables && hasFailure -> "Tests could not run due to specification/example errors and governance criteria were not satisfied"
            hasThrowables -> "Tests could not run due to errors in specification or example(s)"
            else -> "Failed to satisfy the governance criteria"
        }

        return PrerequisiteErrorEvent(title = message, details = summarize(messages))
    }


    private fun collectErrorMessages(includeThrowables: Boolean, includeFailure: Boolean): List<String> {
        val throwableMessages = if (includeThrowables) throwables.asSequence().map(::describeError) else emptySequence()
        val failureMessages = if (includeFailure) sequenceOf(latestFailure.get()).filterNotNull().map(::describeFailure) else emptySequence()

        // Normalising first makes reports that differ only in indentation or trailing whitespace
        // identical, so summarize can count them together.
        return (throwableMessages + failureMessages)
            .map { it.trimIndent().trimEnd() }
            .filter { it.isNotBlank() }
            .toList()
    }

    private fun describeError(throwable: Throwable): String = when (throwable) {
        is ContractException -> throwable.report()
        else -> throwable.message ?: "Unknown Error Occurred"
    }

    private fun describeFailure(failure: Result.Failure): String = failure.reportString().trim()

    private fun String.withRepeatCount(count: Int): String {
        return if (count > 1) "$this\n(repeated $count times)" else this
    }

    /**
     * For [A, B, A] the counts are A with 2 and B with 1, giving A plus "(repeated 2 times)" and
     * plain B, with a blank line between blocks.
     */
    private fun summarize(messages: List<String>): String {
        return messages
            .groupingBy { it }
            .eachCount()
            .entries
            .joinToString(separator = "\n\n") { it.key.withRepeatCount(it.value) }
    }
}
