/*
 * Builds serializable tree nodes from files: the file-based constructors take the title and
 * canonical path from the file, derive drillability and selectability from the node type, and
 * leave children and data null.
 */
package io.ralraro.studio.internal.core.studio.dto

import io.ralraro.studio.internal.core.studio.spec.treeNodeTypeOf
import java.io.File
import java.io.IOException
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

@Serializable
data class TreeNode(
    val title: String,
    @Serializable(with = TreeNodeTypeSerializer::class)
    val type: TreeNodeType,
    val path: String,
    val hasMoreChildren: Boolean,
    val displayablePath: String,
    val unselectable: Boolean = false,
    val children: List<TreeNode>? = null,
    val data: JsonElement? = null,
) {
    /**
     * A node reports more children for any directory, or for a file whose type is a drillable spec
     * file; canonicalPath can throw IOException.
     */
    @Throws(IOException::class)
    constructor(file: File, type: TreeNodeType, displayablePath: String) : this(
        title = file.name,
        type = type,
        path = file.canonicalPath,
        hasMoreChildren = file.isDirectory || type.isDrillableSpecFile(),
        displayablePath = displayablePath,
        unselectable = !type.isSelectable(),
        children = null,
        data = null,
    )

    /**
     * Infers the type from the file through treeNodeTypeOf, then delegates to the constructor
     * above.
     */
    @Throws(IOException::class)
    constructor(file: File, displayablePath: String) : this(file, file.treeNodeTypeOf(), displayablePath)
}
