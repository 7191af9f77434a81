package io.ralraro.studio.internal.core.studio.dto

import io.ralraro.conversions.OperationMetadata
import kotlinx.serialization.Serializable

/** The part of an operation's metadata that the tree shows. */
@Serializable
data class SerializeAbleMetadata(val operationId: String? = null) {
    /**
     * Only operationId is kept, so no other metadata field is serialized.
     */
    constructor(metadata: OperationMetadata) : this(metadata.operationId)
}
