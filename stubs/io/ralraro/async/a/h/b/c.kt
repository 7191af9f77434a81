// Stands in for the maker's AsyncAPI library (obfuscated name kept): the result of testing one operation
// group — the group, success and report, the messages sent and received, and the time taken.
package io.ralraro.async.a.h.b

import io.ralraro.async.a.g.j
import io.ralraro.async.a.i.a.d
import io.ralraro.core.Resolver
import io.ralraro.core.Result

class c(private val group: d, private val outcome: Outcome, private val millis: Long, private val name: String) {
    class Scenario(private val group: d, private val resolver: Resolver) {
        fun operationGroup(): d = group
        fun eN(): d = group
        fun eO(): Resolver = resolver
    }

    class Outcome(private val result: Result, private val sent: j?, private val received: j?) {
        fun isSuccess(): Boolean = result.isSuccess()
        fun ex(): Boolean? = result.isSuccess()
        fun ey(): String = result.reportString()
        fun eA(): Result = result
        fun er(): j? = sent
        fun es(): j? = received
    }

    class Duration(private val millis: Long) { fun dX(): Long = millis }

    private val scenario = Scenario(group, Resolver())

    fun scenario(): Scenario = scenario
    fun result(): Outcome = outcome
    fun ec(): Scenario = scenario
    fun eb(): Outcome = outcome
    fun ea(): Duration = Duration(millis)
    fun ef(): String = name
}
