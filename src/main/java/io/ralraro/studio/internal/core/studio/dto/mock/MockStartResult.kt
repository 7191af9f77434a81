/*
 * Serializable outcome of starting a mock; every field has a default.
 */
package io.ralraro.studio.internal.core.studio.dto.mock

import kotlinx.serialization.Serializable

@Serializable
class MockStartResult(
    val port: Int = 0,
    val url: String = "",
    val message: String = "",
    val specPath: String = "",
    val eventId: String = "",
) {
    companion object {
        /**
         * Sets only message; port stays 0 and the other strings empty.
         */
        fun failure(message: String): MockStartResult {
            return MockStartResult(message = message)
        }
    }
}
