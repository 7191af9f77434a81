/*
 * Chooses which MockStarter waits for a given API config.
 */
package io.ralraro.studio.internal.core.studio.mockstart

import io.ralraro.studio.internal.core.studio.config.ApiConfig

interface StarterFactory {
    fun create(config: ApiConfig): MockStarter
}
