// Stands in for the maker's AsyncAPI library (obfuscated name kept): one operation of a spec — its name,
// channel, action, summary and payload pattern, under the readable and the obfuscated accessor names.
package io.ralraro.async.a.i.a

import io.ralraro.async.api.AsyncActionType
import io.ralraro.async.internal.OpSpec
import io.ralraro.async.internal.parseJson
import io.ralraro.core.Resolver
import io.ralraro.core.utilities.jsonNodeToValue
import io.ralraro.core.value.Value

class c(val spec: OpSpec) {
    /** Parses message text into a value of the payload. */
    class PayloadPattern { fun parse(text: String, resolver: Resolver): Value = jsonNodeToValue(parseJson(text)) }
    class Payload(private val pattern: PayloadPattern?) { fun ct(): PayloadPattern? = pattern }

    fun operationId(): String = spec.operationId
    fun channelName(): String = spec.channel
    fun path(): String = spec.channel
    fun topic(): String = spec.channel
    fun action(): AsyncActionType = spec.action
    fun direction(): AsyncActionType = spec.action
    fun summary(): String = spec.summary

    fun fE(): AsyncActionType = spec.action
    fun fI(): String = spec.name
    fun fJ(): String = spec.channel
    fun fG(): Payload = Payload(if (spec.messages.any { it.payload != null }) PayloadPattern() else null)
    fun fO(): c = this
}
