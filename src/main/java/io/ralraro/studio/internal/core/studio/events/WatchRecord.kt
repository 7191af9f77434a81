/*
 * Immutable value pairing a changed file with its watch event kind.
 */
package io.ralraro.studio.internal.core.studio.events

import java.io.File
import java.nio.file.WatchEvent

data class WatchRecord(val file: File, val kind: WatchEvent.Kind<*>)
