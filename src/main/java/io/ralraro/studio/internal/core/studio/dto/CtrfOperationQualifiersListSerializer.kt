package io.ralraro.studio.internal.core.studio.dto

import io.ralraro.reporter.ctrf.model.CtrfOperationQualifiers
import kotlinx.serialization.KSerializer
import kotlinx.serialization.builtins.ListSerializer

/**
 * Serializer for lists of [CtrfOperationQualifiers] used in CTRF.
 *
 * Each element is serialized with [CtrfOperationQualifiersSerializer].
 */
object CtrfOperationQualifiersListSerializer : KSerializer<List<CtrfOperationQualifiers>> by ListSerializer(CtrfOperationQualifiersSerializer)
