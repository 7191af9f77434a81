/*
 * Serializable result listing imported TreeNode entries alongside disposed entries given as
 * strings.
 */
package io.ralraro.studio.internal.core.studio.dto

import kotlinx.serialization.Serializable

@Serializable
data class ImportResponse(
    val imported: List<TreeNode>,
    val disposed: List<String>
)
