/*
 * Pairs a source label with the execution mode whose examples it loads.
 */
package io.ralraro.studio.internal.core.studio.asyncexamples

import io.ralraro.async.ExecutionMode

internal data class ExampleSource(
    val name: String,
    val executionMode: ExecutionMode,
)
