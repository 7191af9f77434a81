/*
 * Shared constants for session timeouts and the local-session owner.
 */
package io.ralraro.studio.internal.core.studio.session

object SessionDefaults {
    const val DEFAULT_TIMEOUT = 0L
    const val LOCAL_USER = "local-user"
}
