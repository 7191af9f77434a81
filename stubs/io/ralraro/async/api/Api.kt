// Stands in for the maker's AsyncAPI library: its public API — channels of a spec, messages as exchanged,
// test listeners and filters.
package io.ralraro.async.api

import io.ralraro.async.ExecutionMode
import io.ralraro.async.a.g.j
import io.ralraro.async.a.i.a.d
import io.ralraro.async.core.testing.result.TestResult2
import io.ralraro.async.internal.AsyncSpecModel
import io.ralraro.core.value.Value
import java.io.File

enum class AsyncActionType(val value: String) {
    SEND("send"), RECEIVE("receive");
    override fun toString() = value
}

/** One operation on one channel; [operation] falls back to the channel address. */
data class ChannelDTO(val operationId: String?, val channelAddress: String, val action: AsyncActionType) {
    fun operation(): String = operationId?.takeIf { it.isNotBlank() } ?: channelAddress
}

/** A message as sent or received: [value] the message, [jsonValue] its structured form. */
data class MessageValueDTO(val value: j, val jsonValue: Value) {
    val topic: String? get() = value.topic
    fun toStringLiteral(): String = value.toStringLiteral()
    fun toValue(): Value = jsonValue
}

interface AsyncTestListener {
    fun onTestResult(metadata: TestResult2)
    fun onTestSuiteComplete(metadata: List<TestResult2>)
}

data class AsyncTestOperationKey(val operation: String, val channel: String, val actions: Set<String>)

data class AsyncTestFilters(val include: List<AsyncTestOperationKey>, val exclude: List<AsyncTestOperationKey>)

class AsyncSpecificationAPI private constructor(private val model: AsyncSpecModel) {
    /** Operation groups: an operation and its reply. */
    val exchanges: List<d> get() = d.of(model)

    fun getChannels(): List<ChannelDTO> = model.channels().map { ChannelDTO(it.operationId, it.channel, it.action) }

    companion object {
        fun from(file: File, mode: ExecutionMode) = AsyncSpecificationAPI(AsyncSpecModel.load(file))
    }
}
