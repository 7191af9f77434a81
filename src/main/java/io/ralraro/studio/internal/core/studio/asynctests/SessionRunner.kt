/*
 * Gives a block a fresh RecordCollector and closes it afterwards, even when the block throws.
 */
package io.ralraro.studio.internal.core.studio.asynctests

object SessionRunner {
    fun <T> useSession(block: (RecordCollector) -> T): T {
        return RecordCollector().use { block(it) }
    }
}
