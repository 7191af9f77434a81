/*
 * Serializable export options; each field has a default, so omitted keys become empty lists or
 * false.
 */
package io.ralraro.studio.internal.core.studio.dto

import kotlinx.serialization.Serializable

@Serializable
data class ExportRalraroRequest(
    val provides: List<ProvidedSpec> = emptyList(),
    val consumes: List<ConsumedSpec> = emptyList(),
    val upgradeToLatest: Boolean = false
)
