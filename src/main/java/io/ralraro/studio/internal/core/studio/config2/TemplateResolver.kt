/*
 * Given a template and the value it produced, returns the string to write back in its place.
 */
package io.ralraro.studio.internal.core.studio.config2

interface TemplateResolver {
    fun resolve(template: String, value: String): String
}
