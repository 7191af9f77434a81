// Stands in for the maker's AsyncAPI library: what mocks and tests share — where the broker is, which message
// to send for an operation (example file, spec example, else generated from the schema) and the check of a
// received message against the operation's message schema.
package io.ralraro.async.internal

import com.fasterxml.jackson.databind.JsonNode
import io.ralraro.async.a.g.j
import io.ralraro.async.api.MessageValueDTO
import io.ralraro.async.example.ExternalisedExample
import io.ralraro.core.Resolver
import io.ralraro.core.Result
import io.ralraro.core.utilities.jsonNodeToValue
import io.ralraro.license.core.RalraroProtocol

/** Protocol and host:port of the broker the spec names, unless HOST_CONNECTION_STRING says otherwise. */
fun brokerOf(model: AsyncSpecModel): Pair<String, String> {
    val override = System.getProperty("HOST_CONNECTION_STRING") ?: System.getenv("HOST_CONNECTION_STRING")
    return (model.server?.second ?: "kafka") to (override ?: model.server?.first ?: "localhost:9092")
}

fun licenseProtocol(protocol: String) = if (protocol.lowercase() == "jms") RalraroProtocol.JMS else RalraroProtocol.KAFKA

/** The payload and headers to send on [op]'s channel in [direction]; [after] prefers the example answering that request. */
fun outgoing(op: OpSpec, direction: String, examples: List<ExternalisedExample>, after: Pair<String, JsonNode>? = null): Pair<JsonNode, Map<String, String>> {
    val other = if (direction == "send") "receive" else "send"
    val candidates = examples.filter { it.payload(direction, op.channel) != null }
    val example = after?.let { (topic, body) -> candidates.firstOrNull { it.payload(other, topic) == body } } ?: candidates.firstOrNull()
    if (example != null) return example.payload(direction, op.channel)!! to example.headers(direction)
    return (op.messages.firstNotNullOfOrNull { it.examples.firstOrNull() } ?: generate(op.messages.firstOrNull()?.payload)) to emptyMap()
}

/** Checks a message received on [op]'s channel against the operation's messages. */
fun check(op: OpSpec, payload: JsonNode): Result {
    val errors = matchMessage(op.messages, payload).second
    if (errors.isEmpty()) return Result.Success()
    return Result.Failure("Message on channel '${op.channel}' does not match the specification",
        causes = errors.map { e -> Result.Failure(e.message, breadCrumb = (listOf("payload") + e.path.removePrefix("$").split('.').filter { it.isNotBlank() }).joinToString(".")) })
}

fun message(topic: String, payload: JsonNode, headers: Map<String, String>) = j(topic, jsonNodeToValue(payload), headers)

fun dto(message: j) = MessageValueDTO(message, message.a(null, Resolver()))
