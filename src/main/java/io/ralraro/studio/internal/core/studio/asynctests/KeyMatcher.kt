/*
 * Functional interface deciding whether a string key matches; a lambda can implement it.
 */
package io.ralraro.studio.internal.core.studio.asynctests

fun interface KeyMatcher {
    fun matchesKey(key: String): Boolean
}
