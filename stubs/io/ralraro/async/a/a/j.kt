// Stands in for the maker's AsyncAPI library (obfuscated name kept): the JUnit class of async contract tests.
// One dynamic test per operation group of the specs set in a.k.d.a (after its filters): it sends the spec's
// message (example file, spec example or generated) to the application's channel and checks its reply
// against the reply message schema (or waits for and checks what the application sends), counts the test
// with the licence library and tells the listeners; at the end the listeners get the whole suite.
package io.ralraro.async.a.a

import io.ralraro.async.ExecutionMode
import io.ralraro.async.a.h.b.c
import io.ralraro.async.a.i.a.d
import io.ralraro.async.api.AsyncActionType
import io.ralraro.async.api.AsyncTestOperationKey
import io.ralraro.async.example.ExternalisedExample
import io.ralraro.async.internal.AsyncSpecModel
import io.ralraro.async.internal.BrokerClient
import io.ralraro.async.internal.brokerOf
import io.ralraro.async.internal.check
import io.ralraro.async.internal.licenseProtocol
import io.ralraro.async.internal.message
import io.ralraro.async.internal.outgoing
import io.ralraro.async.internal.parseJson
import io.ralraro.core.Result
import io.ralraro.license.core.LicenseResolver
import org.junit.jupiter.api.DynamicTest
import org.junit.jupiter.api.TestFactory
import org.opentest4j.AssertionFailedError
import java.util.Collections
import java.util.stream.Stream
import io.ralraro.async.a.k.d.a as settings

class j {
    @TestFactory
    fun asyncContractTests(): Stream<DynamicTest> {
        val listeners = settings.listeners.toList()
        val filters = settings.filters
        val results = Collections.synchronizedList(mutableListOf<c>())
        val clients = mutableMapOf<Pair<String, String>, BrokerClient>()
        fun matches(keys: List<AsyncTestOperationKey>, g: d) =
            g.gl().any { op -> keys.any { it.operation == op.fI() && it.channel == op.fJ() && op.fE().value in it.actions } }
        val tests = settings.specs.orEmpty().flatMap { file ->
            val model = AsyncSpecModel.load(file)
            val examples = ExternalisedExample.load(file, ExecutionMode.TEST)
            d.of(model)
                .filter { g -> filters == null || ((filters.include.isEmpty() || matches(filters.include, g)) && !matches(filters.exclude, g)) }
                .map { g ->
                    DynamicTest.dynamicTest(g.gl().first().fI()) {
                        val broker = brokerOf(model)
                        val client = synchronized(clients) { clients.getOrPut(broker) { BrokerClient.connect(broker.first, broker.second) } }
                        val result = run(g, client, examples)
                        LicenseResolver.utilize(licenseProtocol(broker.first))
                        results += result
                        listeners.forEach { it.onTestResult(result) }
                        if (!result.eb().isSuccess()) throw AssertionFailedError(result.eb().ey())
                    }
                }
        }
        return tests.stream().onClose {
            clients.values.forEach { c -> runCatching { c.close() } }
            listeners.forEach { it.onTestSuiteComplete(results.toList()) }
        }
    }

    private fun run(group: d, client: BrokerClient, examples: List<ExternalisedExample>): c {
        val start = System.currentTimeMillis()
        val op = group.gl().first().spec
        val reply = op.reply
        var sent: io.ralraro.async.a.g.j? = null
        var received: io.ralraro.async.a.g.j? = null
        val result = try {
            if (op.action == AsyncActionType.RECEIVE) {
                val (payload, headers) = outgoing(op, "receive", examples)
                val send = { client.send(op.channel, payload.toString(), headers); sent = message(op.channel, payload, headers) }
                if (reply == null) { send(); Result.Success() } else {
                    val r = client.awaitAfter(reply.channel, REPLY_TIMEOUT_MS, send)
                    if (r == null) Result.Failure("No reply on channel '${reply.channel}' within $REPLY_TIMEOUT_MS ms")
                    else parseJson(r.payload).let { body -> received = message(r.topic, body, r.headers); check(reply, body) }
                }
            } else {
                val r = client.awaitAfter(op.channel, REPLY_TIMEOUT_MS) {}
                if (r == null) Result.Failure("No message on channel '${op.channel}' within $REPLY_TIMEOUT_MS ms")
                else parseJson(r.payload).let { body ->
                    received = message(r.topic, body, r.headers)
                    check(op, body).also { res ->
                        if (res.isSuccess() && reply != null) {
                            val (payload, headers) = outgoing(reply, "receive", examples, r.topic to body)
                            client.send(reply.channel, payload.toString(), headers)
                            sent = message(reply.channel, payload, headers)
                        }
                    }
                }
            }
        } catch (e: Exception) {
            Result.Failure("Could not test ${op.name}: ${e.message ?: e.javaClass.simpleName}")
        }
        return c(group, c.Outcome(result, sent, received), System.currentTimeMillis() - start, op.name)
    }

    companion object {
        const val REPLY_TIMEOUT_MS = 10_000L
    }
}
