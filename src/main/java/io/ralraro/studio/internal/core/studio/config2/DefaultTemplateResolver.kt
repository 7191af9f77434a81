/*
 * Turns a config value back into template form: given a template holding variable tokens and the
 * concrete value it produced, it rebuilds the template with each token wrapped around the text it
 * stood for. resolve runs cheap checks first. It then builds an anchored regex from the template's
 * literal text, with one lazy named group per distinct token name list, and matches it against the
 * value. Captured text is spliced back into the template, and ambiguous or failed matches go to a
 * configurable fallback.
 */
package io.ralraro.studio.internal.core.studio.config2

import io.ralraro.core.config.ConfigTemplateUtils
import io.ralraro.core.config.ConfigTemplateVariable

class DefaultTemplateResolver(
    private val wholeMatchFallback: Fallback = Fallback.REPLACE_WITH_RESOLVED_VALUE,
    private val partialMatchFallback: Fallback = Fallback.REPLACE_WITH_RESOLVED_VALUE,
) : TemplateResolver {
    /**
     * Each case has its own constructor setting: tokens that fill the whole string use
     * wholeMatchFallback, and a value the pattern cannot match uses partialMatchFallback.
     */
    enum class Fallback {
        REPLACE_WITH_RESOLVED_VALUE,
        KEEP_ORIGINAL_TEMPLATE,
    }

    override fun resolve(template: String, value: String): String {
        val tokens = findTokens(template)
        // With no tokens there is nothing to map back, so the value itself is returned.
        if (tokens.isEmpty()) {
            return value
        }

        // If the template still resolves to exactly this value, nothing changed and the template
        // is kept as is.
        if (ConfigTemplateUtils.resolveTemplateValue(template) == value) {
            return template
        }

        // Tokens packed side by side with no literal between them cannot be split reliably by lazy
        // groups, so matching is skipped.
        if (coversWholeString(template, tokens)) {
            return applyFallback(wholeMatchFallback, template, value)
        }

        val groups = buildGroupNames(tokens)
        val pattern = buildPattern(template, tokens, groups)
        val match = pattern.matchEntire(value) ?: return applyFallback(partialMatchFallback, template, value)

        return extractValues(template, tokens, groups, match)
    }

    private fun findTokens(template: String): List<ConfigTemplateVariable> {
        return ConfigTemplateUtils.findVariableTokens(template)
    }

    /**
     * True only for two or more tokens that start at 0, reach the end and leave no gap, where
     * touching or overlapping tokens count as no gap. A lone token always goes on to matching,
     * where its group captures the whole value.
     */
    private fun coversWholeString(template: String, tokens: List<ConfigTemplateVariable>): Boolean {
        if (tokens.size == 1) return false
        if (tokens.first().startIndex != 0) return false
        if (tokens.last().endExclusive() < template.length) return false

        for (tokenIndex in 0 until tokens.lastIndex) {
            if (tokens[tokenIndex + 1].startIndex > tokens[tokenIndex].endExclusive()) return false
        }

        return true
    }

    /**
     * Tokens with the same name list share one key, so each distinct list gets a single group
     * name.
     */
    private fun buildGroupNames(tokens: List<ConfigTemplateVariable>): Map<String, String> {
        return tokens.map(::nameAlternatives)
            .distinct()
            .associateWith { tokenKey -> toGroupName(tokenKey) }
    }

    private fun buildPattern(
        template: String,
        tokens: List<ConfigTemplateVariable>,
        groups: Map<String, String>,
    ): Regex {
        val seen = HashSet<String>(tokens.size)
        val pattern = StringBuilder()
        var cursor = 0

        pattern.append("^")
        tokens.forEach { token ->
            pattern.append(Regex.escape(template.substring(cursor, token.startIndex)))
            pattern.append(groupReference(nameAlternatives(token), groups, seen))
            cursor = token.endExclusive()
        }
        pattern.append(Regex.escape(template.substring(cursor)))
        pattern.append("$")

        return Regex(pattern.toString())
    }

    private fun groupReference(
        name: String,
        groups: Map<String, String>,
        seen: MutableSet<String>,
    ): String {
        val groupName = groups.getValue(name)
        // The first occurrence defines a lazy group, and repeats become backreferences, so a token
        // that recurs must hold the same text at every place in the value.
        return if (seen.add(name)) "(?<$groupName>.*?)" else "\\k<$groupName>"
    }

    private fun extractValues(
        template: String,
        tokens: List<ConfigTemplateVariable>,
        groups: Map<String, String>,
        match: MatchResult,
    ): String {
        val resolved = StringBuilder()
        var cursor = 0

        tokens.forEach { token ->
            resolved.append(template.substring(cursor, token.startIndex))
            val groupName = groups.getValue(nameAlternatives(token))
            // A group with no capture keeps the token's original text.
            resolved.append(restoreToken(token, match.groups[groupName]?.value))
            cursor = token.endExclusive()
        }
        resolved.append(template.substring(cursor))

        return resolved.toString()
    }

    private fun restoreToken(token: ConfigTemplateVariable, capturedValue: String?): String {
        if (capturedValue == null) return token.fullText

        // A captured value that is itself a full template token is kept as it is instead of being
        // wrapped again.
        return if (ConfigTemplateUtils.isFullTemplateToken(capturedValue)) {
            capturedValue
        } else {
            ConfigTemplateUtils.createTemplate(token.names, capturedValue)
        }
    }

    private fun applyFallback(fallback: Fallback, template: String, resolvedValue: String): String {
        return when (fallback) {
            Fallback.REPLACE_WITH_RESOLVED_VALUE -> resolvedValue
            Fallback.KEEP_ORIGINAL_TEMPLATE -> template
        }
    }

    // Regex group names must be alphanumeric, so the key is hex-encoded.
    private fun toGroupName(value: String): String {
        // For example, the key "a" gives "g61"; the leading g keeps the name starting with a
        // letter.
        val hash = value.toByteArray().joinToString(separator = "") { byte -> "%02x".format(byte) }
        return "g$hash"
    }

    private fun ConfigTemplateVariable.endExclusive(): Int =
        endIndex + 1

    private fun nameAlternatives(token: ConfigTemplateVariable): String =
        token.names.joinToString("|")
}
