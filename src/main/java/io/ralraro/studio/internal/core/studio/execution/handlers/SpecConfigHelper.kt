/*
 * Adds a spec path to an execution config, unless an equal path is already listed, and returns the
 * configs to run. A StringValue holds a single spec, so a second StringValue is set beside it.
 * ConfigValue, FullUrl and PartialUrl each get a copy with the path appended to their spec list.
 * The top-level withSpec and SpecConfigHelper.withSpec both lead to this same logic.
 */
package io.ralraro.studio.internal.core.studio.execution.handlers

import io.ralraro.core.config.v2.SpecExecutionConfig

private fun SpecExecutionConfig.appendSpec(spec: String): List<SpecExecutionConfig> {
    if (containsSpec(spec, this.specs())) return listOf(this)

    return when(this) {
        is SpecExecutionConfig.StringValue -> listOf(this, SpecExecutionConfig.StringValue(spec))
        is SpecExecutionConfig.ConfigValue -> listOf(this.copy(specs = this.specs + spec))
        is SpecExecutionConfig.ObjectValue -> when (this) {
            is SpecExecutionConfig.ObjectValue.FullUrl -> listOf(this.copy(specs = this.specs + spec))
            is SpecExecutionConfig.ObjectValue.PartialUrl -> listOf(this.copy(specs = this.specs + spec))
        }
    }
}

// Existing entries are compared after trimming and normalising path separators.
private fun containsSpec(spec: String, specs: List<String>?): Boolean {
    if (specs.isNullOrEmpty()) return false
    // Both sides are normalised, so "a\\b.yaml" and "a/b.yaml" match either way.
    return specs.any { it.trim().replace('\\', '/') == spec.trim().replace('\\', '/') }
}

fun SpecExecutionConfig.withSpec(spec: String): List<SpecExecutionConfig> {
    return this.appendSpec(spec)
}

object SpecConfigHelper {
    fun withSpec(config: SpecExecutionConfig, spec: String): List<SpecExecutionConfig> = config.withSpec(spec)
}
