/*
 * Converts a studio data request into an AsyncTestOperationKey that keeps the operation and
 * channel and wraps the single action in a one-element set. The runner uses it for both include
 * and exclude filters.
 */
package io.ralraro.studio.internal.core.studio.asynctests

import io.ralraro.async.api.AsyncTestOperationKey
import io.ralraro.studio.internal.core.studio.dto.AsyncTestDataRequest

object OperationKeys {
    private fun buildOperationKey(request: AsyncTestDataRequest): AsyncTestOperationKey {
        return AsyncTestOperationKey(
            operation = request.operation,
            channel = request.channel,
            actions = setOf(request.action)
        )
    }

    fun toOperationKey(request: AsyncTestDataRequest): AsyncTestOperationKey {
        return buildOperationKey(request)
    }
}
