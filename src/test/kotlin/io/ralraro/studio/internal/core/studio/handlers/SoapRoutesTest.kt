/*
 * Tests SOAP support against calculator.wsdl in three ways: listing its operations as endpoints,
 * running a contract test through /test and /task/start against a local HttpServer acting as the
 * service, and running a WSDL mock on a free port. calculator() builds that service and decides
 * each reply's result through a lambda. runTests starts one task and returns its id together with
 * the parsed data frames. Results, coverage and stored exchanges are read from those frames and
 * from /test/{id}.
 */
package io.ralraro.studio.internal.core.studio.handlers

import com.fasterxml.jackson.databind.JsonNode
import com.sun.net.httpserver.HttpServer
import io.ralraro.studio.internal.core.studio.StudioHarness
import java.net.InetSocketAddress
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

class SoapRoutesTest {
    private val studio = StudioHarness("soap")
    private val wsdl = studio.file("calculator.wsdl")

    @AfterTest
    fun close() = studio.close()

    /** A calculator SOAP service; [result] gives the text of the result element from a and b. */
    private fun calculator(result: (String, Int, Int) -> String) = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/calculator") { ex ->
            val body = ex.requestBody.readAllBytes().decodeToString()
            val action = ex.requestHeaders.getFirst("SOAPAction").orEmpty().trim('"').substringAfterLast('/')
            // Finds the first element named a or b, with or without a namespace prefix, holding an
            // optionally negative integer; for example, <c:a>2< gives 2. A missing element makes
            // !! throw inside the handler.
            fun value(name: String) = Regex("<(\\w+:)?$name>(-?\\d+)<").find(body)!!.groupValues[2].toInt()
            val reply = """<s:Envelope xmlns:s="http://schemas.xmlsoap.org/soap/envelope/"><s:Body><c:${action}Response xmlns:c="http://example.com/calc"><c:result>${result(action, value("a"), value("b"))}</c:result></c:${action}Response></s:Body></s:Envelope>"""
            ex.responseHeaders.add("Content-Type", "text/xml")
            // The length passed is the String length, which equals the byte count only for
            // single-byte text such as these ASCII replies.
            ex.sendResponseHeaders(200, reply.length.toLong())
            ex.responseBody.use { it.write(reply.toByteArray()) }
        }
        // The server was created on port 0, so callers read the port the system chose from
        // address.port.
        start()
    }

    /**
     * Creates a test of the WSDL against the given port, starts it as a task and collects its
     * frames. The last frame must be end, so an unfinished task fails here, and only data frames
     * are parsed and returned.
     */
    private fun runTests(port: Int): Pair<String, List<JsonNode>> {
        val id = studio.json(studio.post("/test", mapOf("path" to wsdl, "testBaseUrl" to "http://127.0.0.1:$port"))).path("id").asText()
        studio.post("/task/start", mapOf("id" to id))
        val frames = studio.framesOf(id)
        assertEquals("end", frames.last().event)
        return id to frames.filter { it.event == "data" }.map { studio.mapper.readTree(it.data) }
    }

    @Test
    fun `the endpoints of a WSDL are its operations`() {
        // For a WSDL, each endpoint is identified by its port path and soapAction rather than by
        // method and status.
        val operations = studio.json(studio.post("/specifications/endpoints?specification=$wsdl", "[]"))["endpoints"]
        assertEquals(listOf("/calculator http://example.com/calc/Add", "/calculator http://example.com/calc/Subtract"), operations.map { "${it["port"].asText()} ${it["soapAction"].asText()}" })
    }

    @Test
    fun `a SOAP contract test reports endpoints, results and coverage and stores each exchange`() {
        val service = calculator { action, a, b -> (if (action == "Add") a + b else a - b).toString() }
        try {
            val (id, events) = runTests(service.address.port)
            // A single EndpointEvent lists both operations, each operation yields a
            // TestResultEvent, and coverage reaches 100 when both pass.
            assertEquals(2, events.single { it["type"].asText() == "EndpointEvent" }["endpoints"].size())
            val results = events.filter { it["type"].asText() == "TestResultEvent" }
            assertEquals(listOf("Success", "Success"), results.map { it["_result"].asText() })
            assertTrue(events.any { it["type"].asText() == "CoverageEvent" && it["coverage"].asInt() == 100 })
            // Stored exchanges are looked up by port and soapAction, and request is read here as
            // an array.
            val stored = studio.json(studio.post("/test/$id", mapOf("port" to "/calculator", "soapAction" to "http://example.com/calc/Add")))
            assertTrue(stored[0]["request"][0]["serializedValue"].asText().contains("Add"))
        } finally { service.stop(0) }
    }

    @Test
    fun `a reply whose value does not fit the schema fails`() {
        // Add replies with the text many where the schema wants a value it does not fit, so only
        // Add fails while Subtract, replying 1, passes.
        val service = calculator { action, _, _ -> if (action == "Add") "many" else "1" }
        try {
            val results = runTests(service.address.port).second.filter { it["type"].asText() == "TestResultEvent" }
            assertEquals(mapOf("http://example.com/calc/Add" to "Failed", "http://example.com/calc/Subtract" to "Success"), results.associate { it["soapAction"].asText() to it["_result"].asText() })
        } finally { service.stop(0) }
    }

    @Test
    fun `a WSDL mock answers per SOAPAction and reports an unknown action`() {
        // Every call posts the same Add body and varies only the SOAPAction header.
        val port = StudioHarness.freePort()
        val eventId = studio.json(studio.post("/mock/start", mapOf("specPath" to wsdl, "port" to port)))["eventId"].asText()
        val http = HttpClient.newHttpClient()
        fun call(action: String) = http.send(HttpRequest.newBuilder(URI("http://127.0.0.1:$port/calculator")).header("SOAPAction", "\"$action\"")
            .header("Content-Type", "text/xml").POST(HttpRequest.BodyPublishers.ofString(
                """<s:Envelope xmlns:s="http://schemas.xmlsoap.org/soap/envelope/"><s:Body><c:Add xmlns:c="http://example.com/calc"><c:a>2</c:a><c:b>3</c:b></c:Add></s:Body></s:Envelope>""")).build(),
            HttpResponse.BodyHandlers.ofString())
        val answer = call("http://example.com/calc/Add")
        assertEquals(200, answer.statusCode())
        assertTrue(answer.body().contains("AddResponse"), answer.body())
        // An action the WSDL lacks gets a 404 and is still reported.
        assertEquals(404, call("http://example.com/calc/Multiply").statusCode())
        studio.post("/mock/stop", mapOf("id" to eventId))
        // Frames are read after the stop, and the two MockServerEvents arrive in call order. Each
        // reports coverage 50, meaning one of the two operations (Add) was hit.
        val events = studio.framesOf(eventId).filter { it.event == "data" }.map { studio.mapper.readTree(it.data) }.filter { it["type"].asText() == "MockServerEvent" }
        assertEquals(listOf("Success", "Failed"), events.map { it["_result"].asText() })
        assertEquals(listOf(50, 50), events.map { it["coverage"].asInt() })
        assertTrue(events[1]["soapAction"].asText().contains("Multiply"))
    }
}
