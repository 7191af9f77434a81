/*
 * Reports whether more than timeoutSeconds have passed since a given timestamp.
 */
package io.ralraro.studio.internal.core.studio.mock

import java.util.Date

object ExpiryChecker {
fun isExpired(
    timestamp: Date,
    timeoutSeconds: Long,
): Boolean =
    Date().time > timestamp.time + (timeoutSeconds * 1000)
}
