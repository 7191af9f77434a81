/*
 * Holds one immutable entry for an OpenAPI example: its path, method, status and content types,
 * span counts, visibility flags, example file details and validation results.
 */
package io.ralraro.studio.internal.core.studio.dto

import kotlinx.serialization.Serializable

/**
 * The serialization plugin generates a serializer, so OpenApiExampleValidationIssue needs one too;
 * properties with defaults may be missing from decoded input, and unless encodeDefaults is set
 * they are not encoded while equal to their defaults.
 */
@Serializable
data class OpenApiExampleRow(
    val id: String,
    val key: String,
    val rawPath: String,
    val path: String,
    val method: String,
    val responseStatusCode: String,
    val reqContentType: String? = null,
    val resContentType: String? = null,
    val pathSpan: Int,
    val methodSpan: Int,
    val reqContentTypeSpan: Int,
    val statusSpan: Int,
    val resContentTypeSpan: Int,
    val showPath: Boolean,
    val showMethod: Boolean,
    val showReqContentType: Boolean,
    val showStatus: Boolean,
    val showResContentType: Boolean,
    val exampleFile: String? = null,
    val exampleName: String? = null,
    val exampleRelativePath: String? = null,
    val errorMessage: String? = null,
    val errorList: List<OpenApiExampleValidationIssue> = emptyList(),
    val isPartialFailure: Boolean = false,
    val isGenerated: Boolean = false,
    val isValid: Boolean = false,
    val isDiscriminatorBased: Boolean,
    val isMainRow: Boolean,
    val pathColSpan: Int = 3,
    val methodColSpan: Int = 1,
    val isPartial: Boolean? = null,
    val isBlocked: Boolean = false
)
