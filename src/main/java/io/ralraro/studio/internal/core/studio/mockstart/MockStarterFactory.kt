/*
 * Picks the startup check for a mock from the runtime type of its config. A readiness check on the
 * MockManager is always included. OpenAPI, SOAP and AsyncAPI configs add a protocol-specific
 * check, and the two are combined in a composite.
 */
package io.ralraro.studio.internal.core.studio.mockstart

import io.ralraro.studio.internal.core.studio.config.ApiConfig
import io.ralraro.studio.internal.core.studio.config.AsyncApiConfig
import io.ralraro.studio.internal.core.studio.config.MockManager
import io.ralraro.studio.internal.core.studio.config.OpenApiConfig
import io.ralraro.studio.internal.core.studio.config.SoapApiConfig

class MockStarterFactory(private val mockManager: MockManager) : StarterFactory {
    override fun create(config: ApiConfig): MockStarter {
        val readinessStarter = ReadinessMockStarter(
            mockManager = mockManager
        )
        // Readiness check runs first, followed by the check specific to the config type
        val specificStarter = when (config) {
            is OpenApiConfig -> HttpMockStarter()
            is SoapApiConfig -> SoapMockStarter()
            is AsyncApiConfig -> TimeoutMockStarter()
            else -> null
        }
        // Any other config type gets the readiness check alone, without a composite wrapper.
        return specificStarter?.let { CompositeMockStarter(listOf(readinessStarter, it)) }
            ?: readinessStarter
    }
}
