/*
 * Serializable error holding one message, which the secondary constructor takes from
 * exceptionCauseMessage applied to a Throwable.
 */
package io.ralraro.studio.internal.core.studio.dto

import io.ralraro.core.utilities.exceptionCauseMessage
import kotlinx.serialization.Serializable

@Serializable
internal data class Error(val message: String) {
    constructor(exception: Throwable): this(
        exceptionCauseMessage(exception)
    )
}
