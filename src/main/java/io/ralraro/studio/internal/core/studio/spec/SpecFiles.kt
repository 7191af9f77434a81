/*
 * Classifies files for the studio tree. requireSpecType throws IllegalArgumentException when
 * SpecType.detect finds nothing. treeNodeTypeOf checks directory, then spec type, then known
 * config names, then the json or yaml extension, and otherwise falls back to a plain file.
 */
package io.ralraro.studio.internal.core.studio.spec

import io.ralraro.studio.internal.core.studio.dto.TreeNodeType
import java.io.File

fun File.requireSpecType(): SpecType {
    return SpecType.detect(this) ?: throw IllegalArgumentException("Unsupported Spec: '$path'")
}

fun File.treeNodeTypeOf() : TreeNodeType {
    if (this.isDirectory) return TreeNodeType.Folder
    val specType = SpecType.detect(this)
    return when {
        specType != null -> specType.toTreeNodeType()
        // The order matters: a yaml file holding an openapi key is reported as OPENAPI, not YAML,
        // even if its name is a config name.
        name in configFileNames() -> TreeNodeType.File(TreeNodeType.FileType.CONFIG)
        extension in listOf("json") -> TreeNodeType.File(TreeNodeType.FileType.JSON)
        extension in listOf("yaml", "yml") -> TreeNodeType.File(TreeNodeType.FileType.YAML)
        else -> TreeNodeType.File(TreeNodeType.FileType.FILE)
    }
}

/**
 * Without a distinct JVM name, this function and the extension would both compile to a static
 * requireSpecType(File) and clash.
 */
@JvmName("requireSpecTypeOf")
fun requireSpecType(file: File): SpecType = file.requireSpecType()

internal fun configFileNames(): Set<String> = knownConfigFileNames
