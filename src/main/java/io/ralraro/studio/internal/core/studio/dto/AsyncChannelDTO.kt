/*
 * Holds a serializable operation, channel and action triple converted from a ChannelDTO.
 */
package io.ralraro.studio.internal.core.studio.dto

import io.ralraro.async.api.ChannelDTO
import kotlinx.serialization.Serializable

@Serializable
data class AsyncChannelDTO(
    val operation: String,
    val channel: String,
    val action: String
) {
    /**
     * A null or blank operationId makes operation equal to channelAddress.
     */
    constructor(dto: ChannelDTO) : this(
        operation = dto.operationId?.takeIf { it.isNotBlank() } ?: dto.channelAddress,
        channel = dto.channelAddress,
        action = dto.action.value,
    )
}
