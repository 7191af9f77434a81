/*
 * Exercises the asynchronous-API routes against an orders spec whose four operations use request
 * and reply channels, through a StudioHarness built over the async fixture. The example test walks
 * one lifecycle: list, read, validate, update, revalidate and delete, and then a broken file that
 * must stay listed. The mock tests start a mock through /mock/start on an in-memory Kafka or JMS
 * broker and act as the application with real client libraries. They read results from SSE frames
 * through awaitFrame and from the stored-results route, then stop the mock. The async test runs
 * its own ActiveMQ broker, points the spec at it and answers each request queue with a fixed
 * reply.
 */
package io.ralraro.studio.internal.core.studio.handlers

import io.ralraro.studio.internal.core.studio.StudioHarness
import jakarta.jms.Session
import jakarta.jms.TextMessage
import org.apache.activemq.ActiveMQConnectionFactory
import org.apache.activemq.broker.BrokerService
import org.apache.kafka.clients.consumer.KafkaConsumer
import org.apache.kafka.clients.producer.KafkaProducer
import org.apache.kafka.clients.producer.ProducerRecord
import org.apache.kafka.common.TopicPartition
import org.apache.kafka.common.serialization.StringDeserializer
import org.apache.kafka.common.serialization.StringSerializer
import java.io.File
import java.net.ServerSocket
import java.net.URLEncoder
import java.time.Duration
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue

/**
 * Each test gets its own instance and so its own harness, which is closed after the test.
 */
class AsyncRoutesTest {
    private val studio = StudioHarness("async")
    private val spec = studio.file("orders.yaml")
    /**
     * Example files are kept in a folder named after the spec with an _examples suffix, inside the
     * harness dir.
     */
    private val examples = File(studio.dir, "orders_examples")

    @AfterTest
    fun close() = studio.close()

    /**
     * Spec and example paths are absolute, so they are form-encoded before they go into a query
     * string.
     */
    private fun q(s: String) = URLEncoder.encode(s, "UTF-8")
    /**
     * A port counts as free when a ServerSocket can bind it. This is used to check that the mock
     * released its broker port.
     */
    private fun isFree(port: Int) = runCatching { ServerSocket(port).close() }.isSuccess

    @Test
    fun `the tree shows channels with their actions and endpoints list the operations`() {
        val tree = studio.json(studio.get("/specifications/tree?path=${q(spec)}"))
        val orders = tree.first { it["title"].asText() == "orders" }
        // Each channel node lists only the operations that act on it: the receive on orders and
        // the send on order-replies.
        assertEquals(listOf("placeOrderReceive"), orders["children"].map { it["title"].asText() })
        assertEquals(listOf("placeOrderSend"), tree.first { it["title"].asText() == "order-replies" }["children"].map { it["title"].asText() })

        // Both targets must return the same four operation, channel and action triples, joined as
        // op|channel|action for comparison.
        for (target in listOf("test", "mock")) {
            val ops = studio.json(studio.post("/specifications/endpoints?specification=${q(spec)}&target=$target", "[]"))["endpoints"]
            assertEquals(setOf("placeOrder|orders|receive", "placeOrder|order-replies|send", "cancelOrder|cancellations|receive",
                "cancelOrder|cancellation-replies|send"), ops.map { "${it["operation"].asText()}|${it["channel"].asText()}|${it["action"].asText()}" }.toSet())
        }
    }

    @Test
    fun `examples are listed, read, validated with the path of a wrong value, updated and deleted`() {
        val listed = studio.json(studio.get("/async/examples?specFile=${q(spec)}"))
        val pen = File(examples, "pen.json").canonicalPath
        val wrong = File(examples, "zero-pens.json").canonicalPath
        // Examples are listed with pen first and zero-pens second, and the paths are compared in
        // canonical form.
        assertEquals(listOf(pen, wrong), listed["examples"].map { it["filePath"].asText() })
        assertEquals("Place an order", listed["examples"][0]["operations"].first { it["topic"].asText() == "orders" }["operationName"].asText())
        assertTrue(listed["operations"].any { it["topic"].asText() == "order-replies" && it["direction"].asText() == "send" })
        assertTrue(studio.json(studio.get("/async/examples/content?specFile=${q(spec)}&filePath=${q(pen)}"))["content"].asText().contains("ACCEPTED"))

        // zero-pens is expected to fail on its quantity, and the error path is reported under the
        // receive payload.
        val results = studio.json(studio.post("/async/examples/validate", mapOf("specFile" to spec, "exampleFiles" to listOf(pen, wrong))))["results"]
        assertEquals("success", results[0]["status"].asText())
        assertEquals("failed", results[1]["status"].asText())
        assertEquals("$.receive.payload.quantity", results[1]["errors"][0]["path"].asText())

        // Changing the reply status to a value the spec rejects moves the failure to the send
        // payload's status.
        val changed = File(pen).readText().replace("ACCEPTED", "REJECTED")
        assertEquals(200, studio.post("/async/examples/update", mapOf("specFile" to spec, "filePath" to pen, "content" to changed)).statusCode())
        val revalidated = studio.json(studio.post("/async/examples/validate", mapOf("specFile" to spec, "exampleFiles" to listOf(pen))))["results"][0]
        assertEquals("$.send.payload.status", revalidated["errors"][0]["path"].asText())

        assertEquals(200, studio.post("/async/examples/delete", mapOf("specFile" to spec, "exampleFiles" to listOf(wrong))).statusCode())
        assertFalse(File(wrong).exists())
        // After deletion the file can no longer be updated. Any status of 400 or above is
        // accepted.
        assertTrue(studio.post("/async/examples/update", mapOf("specFile" to spec, "filePath" to wrong, "content" to "{}")).statusCode() >= 400)

        // A file that does not parse is listed, so it shows its parse error and can be mended
        val broken = File(examples, "broken.json").apply { writeText("{\"name\": ") }.canonicalPath
        assertTrue(studio.json(studio.get("/async/examples?specFile=${q(spec)}"))["examples"].any { it["filePath"].asText() == broken })
        // Validating the broken file must fail with its own parse error, not with a message that
        // the example is not available.
        val parseError = studio.json(studio.post("/async/examples/validate", mapOf("specFile" to spec, "exampleFiles" to listOf(broken))))["results"][0]
        assertEquals("failed", parseError["status"].asText())
        assertFalse(parseError["message"].asText().contains("not available"), parseError.toString())
        // Writing valid content over the broken file is still allowed.
        assertEquals(200, studio.post("/async/examples/update", mapOf("specFile" to spec, "filePath" to broken, "content" to File(pen).readText())).statusCode())
    }

    @Test
    fun `a mock on an in-memory Kafka broker checks what the application sends and answers with the example`() {
        // The mock's in-memory Kafka broker listens on this port, so the application's clients
        // bootstrap there.
        val port = StudioHarness.freePort()
        val started = studio.post("/mock/start", mapOf("specPath" to spec, "port" to port, "inMemoryBroker" to true, "brokerType" to "kafka"))
        assertEquals(200, started.statusCode(), started.body())
        val id = studio.json(started)["eventId"].asText()
        val servers = "127.0.0.1:$port"
        val replies = KafkaConsumer<String, String>(mapOf<String, Any>("bootstrap.servers" to servers,
            "key.deserializer" to StringDeserializer::class.java, "value.deserializer" to StringDeserializer::class.java))
        // Assigns partition 0 directly and seeks to its start. No consumer group is needed, and a
        // reply sent before the first poll is still read.
        replies.assign(listOf(TopicPartition("order-replies", 0)))
        replies.seekToBeginning(replies.assignment())
        KafkaProducer<String, String>(mapOf<String, Any>("bootstrap.servers" to servers,
            "key.serializer" to StringSerializer::class.java, "value.serializer" to StringSerializer::class.java)).use { app ->
            app.send(ProducerRecord("orders", """{"item": "pen", "quantity": 2}""")).get()
            app.send(ProducerRecord("orders", """{"item": "pen"}""")).get()
        }
        var reply: String? = null
        // Polls up to 100 times for 200 ms each, about 20 s in all. Once a reply arrives, the
        // later iterations skip polling.
        repeat(100) { if (reply == null) reply = replies.poll(Duration.ofMillis(200)).firstOrNull()?.value() }
        replies.close()
        assertEquals(42, studio.mapper.readTree(reply)["orderId"].asInt())

        // This mock's SSE frames must show a successful reply on order-replies and a failed
        // message on orders.
        studio.awaitFrame { it.id == id && it.data.contains("\"order-replies\"") && it.data.contains("\"Success\"") }
        studio.awaitFrame { it.id == id && it.data.contains("\"orders\"") && it.data.contains("\"Failed\"") }
        // Stored results are filtered by operation, channel and action. For the receive on orders,
        // both the valid and the invalid order are kept.
        val stored = studio.json(studio.post("/mock/$id", mapOf("operation" to "placeOrder", "channel" to "orders", "action" to "receive")))
        assertEquals(setOf("Success", "Failed"), stored.map { it["result"].asText() }.toSet())
        assertTrue(stored.first { it["result"].asText() == "Failed" }["details"].asText().contains("quantity"))

        assertEquals(200, studio.post("/mock/stop", mapOf("id" to id)).statusCode())
        // Waits up to about 20 s for the broker port to be released after the stop.
        repeat(100) { if (!isFree(port)) Thread.sleep(200) }
        assertTrue(isFree(port))
    }

    @Test
    fun `a mock on an in-memory JMS broker answers on the reply queue`() {
        val port = StudioHarness.freePort()
        // Uses brokerType jms without inMemoryBroker. The test then connects over tcp on the given
        // port, so the mock must serve a broker there.
        val id = studio.json(studio.post("/mock/start", mapOf("specPath" to spec, "port" to port, "brokerType" to "jms")))["eventId"].asText()
        val reply = ActiveMQConnectionFactory("tcp://127.0.0.1:$port").createConnection().use { c ->
            c.start()
            val s = c.createSession(false, Session.AUTO_ACKNOWLEDGE)
            // Sends a cancellation and blocks up to 10 s for the reply on cancellation-replies. On
            // timeout, receive gives null and the cast to TextMessage throws.
            s.createProducer(s.createQueue("cancellations")).send(s.createTextMessage("""{"orderId": 7}"""))
            (s.createConsumer(s.createQueue("cancellation-replies")).receive(10_000) as TextMessage).text
        }
        assertEquals("CANCELLED", studio.mapper.readTree(reply)["status"].asText())
        studio.awaitFrame { it.id == id && it.data.contains("\"cancellations\"") }
        assertEquals(200, studio.post("/mock/stop", mapOf("id" to id)).statusCode())
    }

    @Test
    fun `async tests send the spec's messages and fail a wrong reply`() {
        val port = StudioHarness.freePort()
        // A non-persistent embedded broker without JMX, listening on a free port for this test
        // only.
        val broker = BrokerService().apply { isPersistent = false; isUseJmx = false; addConnector("tcp://127.0.0.1:$port"); start() }
        // Rewrites the spec's broker address to this broker and its protocol from kafka to jms, so
        // the test run talks to it.
        File(spec).writeText(File(spec).readText().replace("localhost:9092", "127.0.0.1:$port").replace("protocol: kafka", "protocol: jms"))
        val app = ActiveMQConnectionFactory("tcp://127.0.0.1:$port").createConnection().apply { start() }
        val s = app.createSession(false, Session.AUTO_ACKNOWLEDGE)
        // Acts as the application: each message arriving on one queue triggers the given reply on
        // another queue, sent through the same session.
        fun answer(from: String, to: String, body: String) = s.createConsumer(s.createQueue(from)).setMessageListener {
            s.createProducer(s.createQueue(to)).send(s.createTextMessage(body))
        }
        answer("orders", "order-replies", """{"orderId": 1, "status": "ACCEPTED"}""")
        // The reply KEPT is expected to fail validation, so the cancelOrder pair fails while
        // placeOrder passes.
        answer("cancellations", "cancellation-replies", """{"orderId": 1, "status": "KEPT"}""")
        try {
            // Creating the test only registers a task. The test runs once /task/start is called
            // with the returned id.
            val id = studio.json(studio.post("/async/test", mapOf("path" to spec)))["id"].asText()
            assertEquals(200, studio.post("/task/start", mapOf("id" to id)).statusCode())
            val frames = studio.framesOf(id, 60)
            assertEquals("end", frames.last().event, "the end comes after every result")
            assertTrue(frames.any { it.data.contains("\"CoverageEvent\"") })
            val results = frames.filter { it.data.contains("AsyncTestResultEvent") }.map { studio.mapper.readTree(it.data) }
            // Results are grouped per channel. Orders and its reply pass, while cancellations and
            // its reply fail because of the KEPT answer.
            assertEquals(mapOf("orders" to "success", "order-replies" to "success", "cancellations" to "failed", "cancellation-replies" to "failed"),
                results.associate { it["channel"].asText() to it["_result"].asText() })

            // The stored record of the failed cancellation keeps both the request that was sent
            // and the reply that came back.
            val stored = studio.json(studio.post("/async/test/$id", mapOf("operation" to "cancelOrder", "channel" to "cancellations", "action" to "receive")))
            assertEquals("Failed", stored[0]["result"].asText())
            assertTrue(stored[0]["request"][0]["serializedValue"].asText().contains("orderId"))
            assertTrue(stored[0]["response"][0]["serializedValue"].asText().contains("KEPT"))
            // A failed exchange is reported as a test result, not as an error frame.
            assertNull(studio.frames.firstOrNull { it.id == id && it.event == "error" })
        } finally {
            // Closes the application connection before stopping the broker it uses.
            app.close(); broker.stop()
        }
    }
}
