/*
 * Extension that decodes a file's whole text as JSON into T.
 */
package io.ralraro.studio.internal.core.studio.events

import java.io.File
import kotlinx.serialization.json.Json

inline fun <reified T> File.readJson(): T {
    return Json.decodeFromString<T>(readText())
}
