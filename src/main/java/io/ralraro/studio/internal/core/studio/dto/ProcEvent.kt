/*
 * Carries one serializable process event whose fields all have defaults, so a sender sets only
 * what applies; a companion factory builds suite-run events.
 */
package io.ralraro.studio.internal.core.studio.dto

import io.ralraro.studio.internal.core.studio.spec.RunMode
import kotlinx.serialization.Serializable

@Serializable
data class ProcEvent(
    val type: RunMode? = null,
    val specPath: String? = null,
    val id: String? = null,
    val remove: Boolean = false,
    val host: String? = null,
    val port: String? = null,
    val baseUrl: String? = null,
    val generative: Boolean? = null,
    val errorMessage: String? = null,
    val removeScreen: Boolean = false,
    val hydrate: Boolean? = null
) {
    companion object {
        /**
         * Stores the config path in specPath with type RunMode.SUITE; host, port and the other
         * nullable fields stay null.
         */
        fun createSuiteEvent(configPath: String, id: String, remove: Boolean = false): ProcEvent {
            return ProcEvent(type = RunMode.SUITE, specPath = configPath, id = id, remove = remove)
        }
    }
}
