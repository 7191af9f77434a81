/*
 * Binds a fixed argument to a suspend function, so callers can invoke it without parameters.
 */
package io.ralraro.studio.internal.core.studio.events

internal class InvokeWithArgLambda(
    private val function: suspend (String) -> Boolean,
    private val arg: String,
) {
    suspend fun invokeWithArg(): Boolean = function(arg)
}
