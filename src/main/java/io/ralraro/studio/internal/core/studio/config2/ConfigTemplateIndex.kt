/*
 * Records where template strings sit in a raw config tree so they can be looked up again by path.
 * parseWithResolver walks the tree depth-first and builds a breadcrumb from object keys and array
 * indices. When a resolver is given, it follows $ref objects. Each text node that
 * ConfigTemplateUtils recognises as a template is stored under its breadcrumb. resolveTemplate
 * looks up a breadcrumb and passes the stored template text and a name to the TemplateResolver,
 * giving null where no template was recorded.
 */
package io.ralraro.studio.internal.core.studio.config2

import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.node.ArrayNode
import com.fasterxml.jackson.databind.node.ObjectNode
import com.fasterxml.jackson.databind.node.TextNode
import io.ralraro.core.BreadCrumb
import io.ralraro.core.config.ConfigTemplateUtils
import io.ralraro.core.config.v3.RefOrValueResolver
import io.ralraro.core.utilities.yamlMapper

/**
 * The constructor is private, so instances come only from the companion factories.
 */
class ConfigTemplateIndex private constructor(
    private val nodes: Map<BreadCrumb, TextNode>,
    private val resolver: TemplateResolver
) {

    fun resolveTemplate(breadCrumb: String, name: String): String? {
        val node = nodes[BreadCrumb(breadCrumb)] ?: return null
        return resolver.resolve(node.asText(), name)
    }

    fun resolveTemplate(breadCrumb: BreadCrumb, name: String): String? =
        nodes[breadCrumb]?.let { resolver.resolve(it.asText(), name) }

    companion object {
        fun empty(): ConfigTemplateIndex {
            return ConfigTemplateIndex(emptyMap(), DefaultTemplateResolver())
        }
        
        /**
         * Without a ref resolver, "$ref" objects are walked as plain objects, and their own keys
         * are indexed as they stand.
         */
        fun parse(node: JsonNode): ConfigTemplateIndex {
            return parseWithResolver(node, null)
        }

        fun parseWithResolver(
            node: JsonNode,
            resolver: RefOrValueResolver?,
            templateResolver: TemplateResolver = DefaultTemplateResolver()
        ): ConfigTemplateIndex {
            return ConfigTemplateIndex(
                nodes = collectTemplates(node, BreadCrumb.from(), resolver),
                resolver = templateResolver
            )
        }

        private fun collectTemplates(
            node: JsonNode,
            breadCrumb: BreadCrumb,
            resolver: RefOrValueResolver?
        ): Map<BreadCrumb, TextNode> {
            return buildMap {
                collectTemplateNodes(node, breadCrumb, this, resolver)
            }
        }

        private fun collectTemplateNodes(
            node: JsonNode,
            breadCrumb: BreadCrumb,
            acc: MutableMap<BreadCrumb, TextNode>,
            resolver: RefOrValueResolver?
        ) {
            // Each node is resolved before being walked, so a referenced target's templates are
            // indexed under the referencing path. For example, a template in the second element of
            // "items" is stored under items, 1. Numbers, booleans and nulls are skipped.
            when (val resolved = resolveRef(node, resolver)) {
                is ObjectNode -> {
                    resolved.properties().forEach { (key, value) ->
                        collectTemplateNodes(value, breadCrumb.plus(key), acc, resolver)
                    }
                }
                is ArrayNode -> {
                    resolved.forEachIndexed { index, child ->
                        collectTemplateNodes(child, breadCrumb.plus(index.toString()), acc, resolver)
                    }
                }
                is TextNode -> {
                    if (ConfigTemplateUtils.isConfigTemplate(resolved.asText())) {
                        acc[breadCrumb] = resolved
                    }
                }
                else -> {}
            }
        }

        // Replaces a "$ref" object with its target, keeping any sibling keys on top of the target
        private fun resolveRef(node: JsonNode, resolver: RefOrValueResolver?): JsonNode {
            // A missing "$ref" gives an empty string from path().asText(), so the node is returned
            // unchanged.
            if (resolver == null || node !is ObjectNode) return node
            val ref = node.path("\$ref").asText()
            if (ref.isBlank()) return node

            // Any exception during resolution returns the original node, so a broken ref is walked
            // as an ordinary object rather than ending the parse. Results that are not trees are
            // converted with the core yamlMapper.
            val resolved = runCatching {
                val value = resolver.resolveRef(ref)
                if (value is JsonNode) value else yamlMapper.valueToTree<JsonNode>(value)
            }.getOrElse { return node }

            // A target that is not an object is returned as it is, and sibling keys are dropped.
            if (resolved !is ObjectNode) return resolved
            if (node.fieldNames().asSequence().none { it != "\$ref" }) return resolved

            // The target is deep-copied so the resolver's value stays unchanged, and siblings
            // replace keys of the same name. For example, target {a: 1, b: 2} with sibling b: 3
            // gives {a: 1, b: 3}.
            return resolved.deepCopy<ObjectNode>().also { merged ->
                node.properties().forEach { (key, value) ->
                    if (key != "\$ref") {
                        merged.set<JsonNode>(key, value)
                    }
                }
            }
        }
    }
}
