/*
 * Finds the handler for a spec file by the file's detected spec type and lets it expand the config
 * for a provided or consumed spec. If requireSpecType throws, the exception is swallowed. In that
 * case, or when no handler matches, the config comes back unchanged as a one-element list.
 */
package io.ralraro.studio.internal.core.studio.execution.handlers

import io.ralraro.core.config.v2.SpecExecutionConfig
import io.ralraro.studio.internal.core.studio.dto.ConsumedSpec
import io.ralraro.studio.internal.core.studio.dto.ProvidedSpec
import io.ralraro.studio.internal.core.studio.spec.requireSpecType
import java.io.File

object SpecExecutionResolver {
    private val handlers: List<SpecHandler> =
        listOf(
            OpenApiHandler,
            SoapHandler,
            AsyncApiHandler,
        )

    fun resolveProvided(
        file: File,
        config: SpecExecutionConfig,
        spec: ProvidedSpec,
    ): List<SpecExecutionConfig> {
        val specType = runCatching { file.requireSpecType() }.getOrNull() ?: return listOf(config)
        // The first handler whose type matches wins, so the order of the handlers list decides any
        // tie.
        val handler = handlers.firstOrNull { it.specType == specType } ?: return listOf(config)

        return handler.expandProvided(config, spec)
    }

    fun resolveConsumed(
        file: File,
        config: SpecExecutionConfig,
        spec: ConsumedSpec,
    ): List<SpecExecutionConfig> {
        val specType = runCatching { file.requireSpecType() }.getOrNull() ?: return listOf(config)
        val handler = handlers.firstOrNull { it.specType == specType } ?: return listOf(config)

        return handler.expandConsumed(config, spec)
    }
}
