/*
 * Tests the proxy routes using a local pet service from StudioHarness.petService as the target. A
 * proxy started through /proxy/start on a free port forwards real HTTP calls to that service. The
 * tests check forwarding, traffic frames, status, recorded data, mocking and unmocking one
 * operation, and the spec and examples returned by /proxy/stop. close() stops the proxy, closes
 * the harness and stops the service, in that order. The stop call's status is not checked, so it
 * also runs after tests that leave no proxy running.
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

class ProxyRoutesTest {
    private val studio = StudioHarness("mocks")
    /**
     * The pet service's function reads suffix on each answer, so changing it mid-test tells a live
     * answer ("rex-live") from a replayed one ("rex").
     */
    private var suffix = ""
    private val service = StudioHarness.petService { it + suffix }
    private val target = "http://127.0.0.1:${service.address.port}"
    private val http = HttpClient.newHttpClient()

    @AfterTest
    fun close() {
        studio.post("/proxy/stop", "{}")
        studio.close()
        service.stop(0)
    }

    private fun startProxy(): String {
        // The port is picked free before the start and is sent as a string.
        val port = StudioHarness.freePort()
        assertEquals(200, studio.post("/proxy/start", mapOf("targetBaseURL" to target, "port" to "$port")).statusCode())
        return "http://127.0.0.1:$port"
    }

    private fun call(url: String, method: String, path: String, body: String? = null): HttpResponse<String> =
        http.send(HttpRequest.newBuilder(URI(url + path)).header("Content-Type", "application/json")
            .method(method, body?.let { HttpRequest.BodyPublishers.ofString(it) } ?: HttpRequest.BodyPublishers.noBody()).build(),
            HttpResponse.BodyHandlers.ofString())

    private fun nameOfPet(proxy: String) = studio.mapper.readTree(call(proxy, "GET", "/pets/1").body())["name"].asText()

    /**
     * getPet names the operation as the proxy records it: the concrete /pets/1 becomes the
     * template /pets/{param}, with the original kept in _originalPath. The same map keys data,
     * mock and unmock.
     */
    private val getPet = mapOf("path" to "/pets/{param}", "method" to "get", "response" to 200, "_originalPath" to "/pets/1",
        "requestContentType" to "application/json", "_responseContentType" to "application/json")

    @Test
    fun `calls through the proxy reach the target and are reported, queried and listed in the status`() {
        val proxy = startProxy()
        assertEquals(201, call(proxy, "POST", "/pets", """{"name": "rex"}""").statusCode())
        assertEquals("rex", nameOfPet(proxy))

        // Traffic frames carry the id proxy-traffic; the GET frame shows the templated path and a
        // type of api in any case.
        val event = studio.mapper.readTree(studio.awaitFrame { it.id == "proxy-traffic" && it.data.contains("GET") }.data)
        assertEquals("/pets/{param}", event["path"].asText())
        assertEquals("api", event["_type"].asText().lowercase())
        val status = studio.json(studio.get("/proxy/status"))
        assertEquals(listOf("true", target), listOf(status["running"].asText(), status["targetBaseURL"].asText()))
        val data = studio.json(studio.post("/proxy/data", getPet))
        // Only the single GET /pets/1 matches getPet, so data holds one exchange whose response
        // contains rex.
        assertEquals(1, data.size())
        assertTrue(data[0]["response"]["serializedValue"].asText().contains("rex"))
    }

    @Test
    fun `a proxy without a target or on a busy port is refused`() {
        // A missing target is refused with 400. A busy port and a host that cannot be resolved are
        // both refused with 409, and stopping with no proxy running gives 400.
        assertEquals(400, studio.post("/proxy/start", mapOf("port" to "${StudioHarness.freePort()}")).statusCode())
        ServerSocket(0).use { busy ->
            assertEquals(409, studio.post("/proxy/start", mapOf("targetBaseURL" to target, "port" to "${busy.localPort}")).statusCode())
        }
        val unbound = mapOf("targetBaseURL" to target, "host" to "no.such.host.invalid", "port" to "${StudioHarness.freePort()}")
        assertEquals(409, studio.post("/proxy/start", unbound).statusCode())
        assertEquals(400, studio.post("/proxy/stop", "{}").statusCode())
    }

    @Test
    fun `a mocked operation is replayed until unmocked, and stopping hands back the recorded spec`() {
        val proxy = startProxy()
        call(proxy, "POST", "/pets", """{"name": "rex"}""")
        assertEquals("rex", nameOfPet(proxy))

        // Mocking writes proxy_recordings.yaml and one example into proxy_recordings_examples.
        // From then on the answer is replayed, so the name stays rex after suffix changes until
        // unmock lets the live rex-live answer through.
        assertEquals(200, studio.post("/proxy/mock", getPet).statusCode())
        assertTrue(File(studio.dir, "proxy_recordings.yaml").readText().contains("/pets/{param}"))
        assertEquals(1, File(studio.dir, "proxy_recordings_examples").listFiles()!!.size)
        suffix = "-live"
        assertEquals("rex", nameOfPet(proxy))
        assertEquals(200, studio.post("/proxy/unmock", getPet).statusCode())
        assertEquals("rex-live", nameOfPet(proxy))

        // Mocking again before the stop adds a second example file. The stop reply names the spec
        // and the examples folder with generated true, and ralraro.yaml now refers to the spec.
        studio.post("/proxy/mock", getPet)
        val generated = studio.json(studio.post("/proxy/stop", "{}"))
        assertEquals(listOf("proxy_recordings.yaml", "proxy_recordings_examples", "true"),
            listOf(generated["specName"].asText(), generated["examplesName"].asText(), generated["generated"].asText()))
        assertTrue(File(studio.dir, "ralraro.yaml").readText().contains("proxy_recordings.yaml"))
        assertEquals(2, File(studio.dir, "proxy_recordings_examples").listFiles()!!.size)
    }
}
