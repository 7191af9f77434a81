// Stands in for the maker's core library: parses a test filter expression such as
// "( PATH='/a' && METHOD='GET' ) || !( STATUS='404' )" (keys PATH, METHOD, STATUS,
// REQUEST-BODY.CONTENT-TYPE, RESPONSE.CONTENT-TYPE; = and !=; &&, ||, !, parentheses) and selects
// the scenarios it matches. A blank expression matches every scenario.
package io.ralraro.core.filters

import io.ralraro.conversions.convertPathParameterStyle
import io.ralraro.core.Scenario

class ScenarioMetadataFilter private constructor(private val predicate: (Scenario) -> Boolean) {
    fun isSatisfiedBy(scenario: Scenario): Boolean = predicate(scenario)

    companion object {
        fun from(expression: String?): ScenarioMetadataFilter {
            if (expression.isNullOrBlank()) return ScenarioMetadataFilter { true }
            return ScenarioMetadataFilter(Parser(expression).parse())
        }

        fun filterUsing(scenarios: Sequence<Scenario>, filter: ScenarioMetadataFilter): Sequence<Scenario> =
            scenarios.filter(filter::isSatisfiedBy)

        private fun valueOf(scenario: Scenario, key: String): String? = when (key.uppercase()) {
            "PATH" -> convertPathParameterStyle(scenario.path)
            "METHOD" -> scenario.method
            "STATUS" -> scenario.status.toString()
            "REQUEST-BODY.CONTENT-TYPE" -> scenario.requestContentType
            "RESPONSE.CONTENT-TYPE" -> scenario.responseContentType
            else -> null
        }
    }

    private class Parser(private val text: String) {
        private var pos = 0

        fun parse(): (Scenario) -> Boolean = parseOr().also {
            skipSpaces()
            require(pos == text.length) { "Unexpected text in filter at ${pos}: ${text.substring(pos)}" }
        }

        private fun parseOr(): (Scenario) -> Boolean {
            var left = parseAnd()
            while (accept("||")) { val l = left; val r = parseAnd(); left = { l(it) || r(it) } }
            return left
        }

        private fun parseAnd(): (Scenario) -> Boolean {
            var left = parseUnary()
            while (accept("&&")) { val l = left; val r = parseUnary(); left = { l(it) && r(it) } }
            return left
        }

        private fun parseUnary(): (Scenario) -> Boolean {
            if (accept("!") ) { val inner = parseUnary(); return { !inner(it) } }
            if (accept("(")) {
                val inner = parseOr()
                require(accept(")")) { "Missing ) in filter: $text" }
                return inner
            }
            return parseCondition()
        }

        private fun parseCondition(): (Scenario) -> Boolean {
            skipSpaces()
            val start = pos
            while (pos < text.length && (text[pos].isLetterOrDigit() || text[pos] in "-._")) pos++
            val key = text.substring(start, pos)
            require(key.isNotEmpty()) { "Expected a key in filter at $start: $text" }
            val negate = when {
                accept("!=") -> true
                accept("=") -> false
                else -> throw IllegalArgumentException("Expected = or != after $key in filter: $text")
            }
            skipSpaces()
            require(pos < text.length && text[pos] == '\'') { "Expected a quoted value after $key in filter: $text" }
            val end = text.indexOf('\'', pos + 1)
            require(end > 0) { "Unterminated value in filter: $text" }
            val values = text.substring(pos + 1, end).split(',').map { it.trim() }
            pos = end + 1
            return { scenario ->
                val actual = valueOf(scenario, key)
                val matches = values.any { it.equals(actual, ignoreCase = key.uppercase() != "PATH") }
                matches != negate
            }
        }

        private fun accept(token: String): Boolean {
            skipSpaces()
            if (!text.startsWith(token, pos)) return false
            if (token == "!" && text.startsWith("!=", pos)) return false
            pos += token.length
            return true
        }

        private fun skipSpaces() { while (pos < text.length && text[pos].isWhitespace()) pos++ }
    }
}
