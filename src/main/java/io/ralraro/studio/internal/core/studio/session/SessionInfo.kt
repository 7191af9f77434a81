/*
 * Read-only view of a session's user identifier and name, plus renew().
 */
package io.ralraro.studio.internal.core.studio.session

interface SessionInfo {
    val userIdentifier: String
    val name: String
    fun renew()
}
