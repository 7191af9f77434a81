/*
 * Handles SOAP specs by passing both provided and consumed expansion straight to OpenApiHandler.
 * SOAP specs therefore follow the same base URL, port, resiliency and spec-path rules, and only
 * the spec type used for handler lookup differs.
 */
package io.ralraro.studio.internal.core.studio.execution.handlers

import io.ralraro.core.config.v2.SpecExecutionConfig
import io.ralraro.studio.internal.core.studio.dto.ConsumedSpec
import io.ralraro.studio.internal.core.studio.dto.ProvidedSpec
import io.ralraro.studio.internal.core.studio.spec.SpecType

object SoapHandler: SpecHandler {
    private val openApiHandler = OpenApiHandler

    override val specType: SpecType = SpecType.SOAP

    override fun expandProvided(config: SpecExecutionConfig, spec: ProvidedSpec): List<SpecExecutionConfig> {
        return openApiHandler.expandProvided(config, spec)
    }

    override fun expandConsumed(
        config: SpecExecutionConfig,
        spec: ConsumedSpec
    ): List<SpecExecutionConfig> {
        return openApiHandler.expandConsumed(config, spec)
    }
}
