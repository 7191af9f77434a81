package io.ralraro.studio.internal.core.studio.dto

import io.ralraro.reporter.ctrf.model.CtrfTestQualifiers
import kotlinx.serialization.KSerializer
import kotlinx.serialization.builtins.ListSerializer

/**
 * Serializer for lists of [CtrfTestQualifiers] used in CTRF.
 *
 * Each element is serialized with [CtrfTestQualifiersSerializer].
 *
 * For example:
 * ```
 * @Serializable(with = CtrfTestQualifiersListSerializer::class)
 * ```
 */
object CtrfTestQualifiersListSerializer : KSerializer<List<CtrfTestQualifiers>> by ListSerializer(CtrfTestQualifiersSerializer)
