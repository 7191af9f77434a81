// Stands in for the maker's AsyncAPI library (obfuscated name kept): an operation group — an operation and,
// when it has one, its reply operation on the reply channel.
package io.ralraro.async.a.i.a

import io.ralraro.async.api.AsyncActionType
import io.ralraro.async.internal.AsyncSpecModel

class d(val model: AsyncSpecModel, private val ops: List<c>) {
    fun operations(): List<c> = ops
    fun gl(): List<c> = ops
    fun primaryOperation(): c = ops.first()
    fun topics(): Collection<String> = ops.map { it.fJ() }
    /** The operation whose channel the tester sends on (the application receives there). */
    fun fX(): c? = ops.firstOrNull { it.fE() == AsyncActionType.RECEIVE }
    /** The operation whose channel the tester reads (the application sends there). */
    fun fY(): c? = ops.firstOrNull { it.fE() == AsyncActionType.SEND }

    companion object {
        fun of(model: AsyncSpecModel): List<d> = model.groups.map { g -> d(model, g.map(::c)) }
    }
}
