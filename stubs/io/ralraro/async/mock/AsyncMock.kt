// Stands in for the maker's AsyncAPI library: the AsyncAPI mock. It plays the spec's application on a broker
// (an in-memory one it starts — Kafka's own server in process, or ActiveMQ for jms — or the spec's server):
// it consumes what the user's application sends on the channels the spec's application receives on, checks
// each message against the message schema, answers an operation with a reply with an example or a
// schema-generated message on the reply channel, and tells its listeners about each exchange.
package io.ralraro.async.mock

import io.ralraro.async.ExecutionMode
import io.ralraro.async.a.g.j
import io.ralraro.async.api.AsyncActionType
import io.ralraro.async.api.ChannelDTO
import io.ralraro.async.api.MessageValueDTO
import io.ralraro.async.config.SpecExecutionInfo
import io.ralraro.async.example.ExternalisedExample
import io.ralraro.async.internal.AsyncSpecModel
import io.ralraro.async.internal.BrokerClient
import io.ralraro.async.internal.OpSpec
import io.ralraro.async.internal.Received
import io.ralraro.async.internal.brokerOf
import io.ralraro.async.internal.check
import io.ralraro.async.internal.dto
import io.ralraro.async.internal.message
import io.ralraro.async.internal.outgoing
import io.ralraro.async.internal.parseJson
import io.ralraro.async.internal.startBroker
import io.ralraro.core.RalraroConfig
import io.ralraro.core.Result
import io.ralraro.core.log.logger
import io.ralraro.reporter.model.TestResult
import java.io.Closeable
import java.util.Properties

fun interface AsyncMockListener {
    fun onEvent(event: AsyncMockEvent)
}

data class AsyncMockEvent(
    val name: String,
    val details: String,
    val result: Result,
    val stubResult: TestResult,
    val requestTime: Long,
    val responseTime: Long?,
    val request: MessageValueDTO,
    val response: MessageValueDTO?,
    val channelDto: ChannelDTO,
)

class AsyncMock private constructor(
    private val models: List<AsyncSpecModel>,
    private val protocol: String,
    private val connection: String,
    private val config: RalraroConfig?,
    private val listeners: List<AsyncMockListener>,
    private val properties: Properties = Properties(),
    private val broker: Closeable? = null,
) {
    private var client: BrokerClient? = null
    private var subscription: Closeable? = null

    @Synchronized
    fun start() {
        if (client != null) return
        val handlers = models.flatMap { m ->
            val examples = ExternalisedExample.load(m.file, ExecutionMode.MOCK, config)
            m.operations.mapNotNull { op ->
                when {
                    op.action == AsyncActionType.RECEIVE -> op.channel to { r: Received -> answer(op, op, r, examples) }
                    op.reply != null -> op.reply.channel to { r: Received -> answer(op, op.reply, r, examples) }
                    else -> null
                }
            }
        }.groupBy({ it.first }, { it.second })
        val c = BrokerClient.connect(protocol, connection, properties)
        client = c
        subscription = c.listen(handlers.keys, fromStart = broker != null) { r -> handlers[r.topic]?.forEach { it(r) } }
        logger.log("AsyncAPI mock ($protocol) listening on $connection, channels ${handlers.keys.joinToString()}")
    }

    private fun answer(op: OpSpec, consumed: OpSpec, r: Received, examples: List<ExternalisedExample>) {
        val requestTime = System.currentTimeMillis()
        val body = parseJson(r.payload)
        val result = check(consumed, body)
        var response: j? = null
        val reply = op.reply
        if (result.isSuccess() && consumed === op && reply != null) {
            val (payload, headers) = outgoing(reply, "send", examples, r.topic to body)
            client?.send(reply.channel, payload.toString(), headers)
            response = message(reply.channel, payload, headers)
        }
        val event = AsyncMockEvent(
            name = "${op.name} on ${r.topic}", details = result.reportString(), result = result,
            stubResult = if (result.isSuccess()) TestResult.Success else TestResult.Failed,
            requestTime = requestTime, responseTime = response?.let { System.currentTimeMillis() },
            request = dto(message(r.topic, body, r.headers)), response = response?.let(::dto),
            channelDto = ChannelDTO(op.operationId, consumed.channel, consumed.action),
        )
        listeners.forEach { l -> runCatching { l.onEvent(event) }.onFailure { logger.log(it, "Mock listener failed") } }
    }

    @Synchronized
    fun stop() {
        runCatching { subscription?.close() }
        runCatching { client?.close() }
        subscription = null; client = null
        broker?.close()
    }

    companion object {
        fun startInMemoryBroker(
            host: String, port: Int, specs: List<SpecExecutionInfo>, kafkaProperties: Properties,
            listeners: List<AsyncMockListener>, protocol: String = "kafka", logDir: String = "./kafka-logs",
            ralraroConfig: RalraroConfig? = null,
        ): AsyncMock {
            val models = specs.map { AsyncSpecModel.load(it.file) }
            val broker = startBroker(protocol, host, port, models.flatMap { m -> m.channels().map { it.channel } }, logDir)
            val mock = AsyncMock(models, protocol, "$host:$port", ralraroConfig, listeners, kafkaProperties, broker)
            try { mock.start() } catch (e: Exception) { mock.stop(); throw e }
            return mock
        }

        fun create(specs: List<AsyncSpecModel>, mode: ExecutionMode, ralraroConfig: RalraroConfig?, listeners: List<AsyncMockListener>): AsyncMock {
            val (protocol, connection) = brokerOf(specs.first())
            return AsyncMock(specs, protocol, connection, ralraroConfig, listeners)
        }
    }
}
