/*
 * Exercises the mock-server routes of a StudioHarness over real HTTP. Each test starts a mock from
 * orders.yaml through /mock/start, drives it with java.net.http calls, and checks several results:
 * its answers, the frames the harness collects under the mock's eventId, the calls it stores and
 * whether its port is freed. The shared harness is closed after each test. Tests that need a
 * system property build their own harness through withSetting, so the property is set only while
 * that harness is created and used.
 */
package io.ralraro.studio.internal.core.studio.handlers

import io.ralraro.studio.internal.core.studio.StudioHarness
import java.io.File
import java.net.ServerSocket
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

class MockRoutesTest {
    private val studio = StudioHarness("mocks")
    /**
     * spec is the path string of orders.yaml inside the harness directory and is the default
     * specPath for /mock/start.
     */
    private val spec = studio.file("orders.yaml")
    private val http = HttpClient.newHttpClient()

    @AfterTest
    fun close() = studio.close()

    /**
     * Port 0 is sent by default, so the tests read the actual url and port back from the JSON
     * reply rather than assuming one.
     */
    private fun start(specPath: String = spec, port: Int = 0) = studio.post("/mock/start", mapOf("specPath" to specPath, "port" to port))

    /**
     * Sends any method with a JSON content type, and a null body becomes noBody(), so GET and POST
     * share this helper. url and path are joined directly, so path must begin with a slash.
     */
    private fun call(url: String, method: String, path: String, body: String? = null): HttpResponse<String> =
        http.send(HttpRequest.newBuilder(URI(url + path)).header("Content-Type", "application/json")
            .method(method, body?.let { HttpRequest.BodyPublishers.ofString(it) } ?: HttpRequest.BodyPublishers.noBody()).build(),
            HttpResponse.BodyHandlers.ofString())

    /**
     * A port counts as free when a ServerSocket can bind it and be closed again; a bind failure
     * shows up as a failed runCatching.
     */
    private fun isFree(port: Int) = runCatching { ServerSocket(port).close() }.isSuccess

    /**
     * Polls check five times a second and returns at the first success; the final assertTrue runs
     * check once more so a timeout fails as an assertion. For example, seconds = 5 gives 25 tries
     * 200 ms apart, about 5 s.
     */
    private fun awaitTrue(seconds: Int, check: () -> Boolean) {
        repeat(seconds * 5) { if (check()) return; Thread.sleep(200) }
        assertTrue(check())
    }

    @Test
    fun `a mock answers from its example or the schema and reports and stores each call`() {
        val started = start()
        assertEquals(200, started.statusCode())
        // The eventId from the start reply is the id carried by this mock's frames and the key for
        // its stored calls.
        val (url, id) = studio.json(started).let { it["url"].asText() to it["eventId"].asText() }

        // GET /orders/7 is answered with a concrete example value. The POST only needs a 201 body
        // that has quantity, a POST missing quantity gets 400 naming that field, and an undeclared
        // path gets 404.
        assertEquals("pencil", studio.mapper.readTree(call(url, "GET", "/orders/7").body())["item"].asText())
        val created = call(url, "POST", "/orders", """{"item": "pen", "quantity": 2}""")
        assertEquals(201, created.statusCode())
        assertTrue(studio.mapper.readTree(created.body()).has("quantity"))
        val rejected = call(url, "POST", "/orders", """{"item": "pen"}""")
        assertEquals(400, rejected.statusCode())
        assertTrue(rejected.body().contains("quantity"))
        assertEquals(404, call(url, "GET", "/customers").statusCode())

        // The MockServerEvent is matched on the templated path /orders/{id}, not the concrete
        // /orders/7. A CoverageHitEvent follows it, and the 404 call to /customers is reported as
        // Failed.
        val event = studio.awaitFrame { it.id == id && it.data.contains("\"MockServerEvent\"") && it.data.contains("/orders/{id}") }
        assertEquals("Success", studio.mapper.readTree(event.data)["_result"].asText())
        studio.awaitFrame { it.id == id && it.data.contains("\"CoverageHitEvent\"") }
        assertTrue(studio.awaitFrame { it.id == id && it.data.contains("/customers") }.data.contains("\"Failed\""))
        // An error frame under the id MOCK would signal a start failure, and this run expects
        // none.
        assertTrue(studio.frames.none { it.id == "MOCK" && it.event == "error" }, "a start with no failures reports none")

        // Stored calls are looked up by templated path, method, status and response content type;
        // the first stored request must still hold the concrete path.
        val stored = studio.json(studio.post("/mock/$id", mapOf("path" to "/orders/{id}", "method" to "GET", "response" to "200", "_responseContentType" to "application/json")))
        assertTrue(stored[0]["request"]["serializedValue"].asText().contains("/orders/7"))
    }

    @Test
    fun `a bad start is refused with 400`() {
        // Each case is refused with 400: a port held by an open socket, a spec file that does not
        // exist, stopping an id never started, and a port outside studio.port.range (30000 lies
        // outside 20000-20100).
        ServerSocket(0).use { busy -> assertEquals(400, start(port = busy.localPort).statusCode()) }
        assertEquals(400, start(specPath = File(studio.dir, "missing.yaml").path).statusCode())
        assertEquals(400, studio.post("/mock/stop", mapOf("id" to "unknown")).statusCode())
        withSetting("studio.port.range", "20000-20100") { ranged ->
            assertEquals(400, ranged.post("/mock/start", mapOf("specPath" to ranged.file("orders.yaml"), "port" to 30000)).statusCode())
        }
    }

    @Test
    fun `an idle mock is stopped`() = withSetting("studio.max.process.idle.time", "1") { idle ->
        val port = idle.json(idle.post("/mock/start", mapOf("specPath" to idle.file("orders.yaml"))))["port"].asInt()
        awaitTrue(30) { isFree(port) }
    }

    /**
     * The property is set before the harness is built and cleared in finally even if block throws;
     * use closes the harness once block returns.
     */
    private fun withSetting(key: String, value: String, block: (StudioHarness) -> Unit) {
        System.setProperty(key, value)
        try { StudioHarness("mocks").use(block) } finally { System.clearProperty(key) }
    }

    @Test
    fun `stopping a mock frees its port`() {
        val started = studio.json(start())
        val port = started["port"].asInt()
        // Checking that the port is held before the stop shows that the later poll proves the stop
        // freed it.
        assertTrue(!isFree(port))
        assertEquals(200, studio.post("/mock/stop", mapOf("id" to started["eventId"].asText())).statusCode())
        awaitTrue(5) { isFree(port) }
    }

    @Test
    fun `editing an example restarts the mock with the change`() {
        val url = studio.json(start())["url"].asText()
        assertEquals(200, call(url, "GET", "/orders/7").statusCode())
        // Examples live in orders_examples beside the spec. Rewriting pencil to crayon must reach
        // the running mock without another start call, and runCatching stops a failed call during
        // the restart from ending the poll early.
        val example = File(studio.dir, "orders_examples/order-7.json")
        example.writeText(example.readText().replace("pencil", "crayon"))
        awaitTrue(30) { runCatching { call(url, "GET", "/orders/7").body().contains("crayon") }.getOrDefault(false) }
    }
}
