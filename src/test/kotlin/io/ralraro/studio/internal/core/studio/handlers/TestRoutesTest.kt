/*
 * Drives the studio's contract-test routes against a local pet service. A run registers a spec
 * with POST /test, starts the returned id through /task/start, then reads that id's frames from
 * the harness and parses those whose event is "data" as JSON. The results helper turns result
 * events into "METHOD path status" keys so whole runs compare as maps. op builds the operation
 * identifiers used for selections, exclusions, record lookups and enrichment.
 */
package io.ralraro.studio.internal.core.studio.handlers

import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.dataformat.yaml.YAMLMapper
import com.sun.net.httpserver.HttpServer
import io.ralraro.studio.internal.core.studio.StudioHarness
import java.io.File
import java.net.InetSocketAddress
import java.net.URLEncoder
import java.net.http.HttpClient
import java.net.http.HttpResponse
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue

class TestRoutesTest {
    private val studio = StudioHarness("contracttests")
    private val pets = StudioHarness.petService()
    private val baseUrl = "http://127.0.0.1:${pets.address.port}"

    @AfterTest
    fun close() {
        pets.stop(0)
        studio.close()
    }

    /**
     * Entries in extra are added with map plus, so a key that repeats path or testBaseUrl replaces
     * the default.
     */
    private fun register(spec: String, url: String = baseUrl, extra: Map<String, Any> = emptyMap()) =
        studio.post("/test", mapOf("path" to studio.file(spec), "testBaseUrl" to url) + extra)

    /** Registers and starts a run; returns its id and its data events once it has ended. */
    private fun run(spec: String = "pets.yaml", extra: Map<String, Any> = emptyMap()): Pair<String, List<JsonNode>> {
        val id = studio.json(register(spec, extra = extra))["id"].asText()
        assertEquals(200, studio.post("/task/start", mapOf("id" to id)).statusCode())
        val frames = studio.framesOf(id)
        // A run counts as ended only if its last frame is Tests complete; any other ending fails
        // the test before events are read.
        assertEquals("Tests complete", frames.last().data)
        return id to frames.filter { it.event == "data" }.map { studio.mapper.readTree(it.data) }
    }

    private fun List<JsonNode>.ofType(type: String) = filter { it["type"].asText() == type }

    /**
     * associate keeps only the last event per key, so two results for the same method, path and
     * status collapse into one entry.
     */
    private fun List<JsonNode>.results() = ofType("TestResultEvent").associate { "${it["method"].asText()} ${it["path"].asText()} ${it["response"].asInt()}" to it["_result"].asText() }

    /**
     * A null contentType leaves _responseContentType out entirely through listOfNotNull; the
     * DELETE 204 lookups use this.
     */
    private fun op(method: String, path: String, response: String, contentType: String? = "application/json") =
        listOfNotNull("path" to path, "method" to method, "response" to response, contentType?.let { "_responseContentType" to it }).toMap()

    @Test
    fun `a run reports endpoints and decisions first, then results, coverage and its end`() {
        val events = run().second
        // The endpoint event must come first and list six endpoints, and GET /pets 500 must be the
        // only decision, with NO_EXAMPLE as its first reason.
        assertEquals("EndpointEvent", events.first()["type"].asText())
        assertEquals(6, events.first()["endpoints"].size())
        val decision = events.ofType("DecisionEvent").single()
        assertEquals("GET /pets 500", "${decision["method"].asText()} ${decision["path"].asText()} ${decision["response"].asInt()}")
        assertEquals("NO_EXAMPLE", decision["_reasons"][0]["id"].asText())
        val results = events.ofType("TestResultEvent")
        assertEquals(
            mapOf("GET /pets 200" to "Success", "POST /pets 201" to "Success", "GET /pets/{id} 200" to "Success",
                "GET /pets/{id} 404" to "Failed", "DELETE /pets/{id} 204" to "MissingInSpec"),
            events.results()
        )
        // Only the remarks of the third to fifth result events are compared, in the order the run
        // emitted them.
        assertEquals(listOf("Covered", "Covered", "Missing In Spec"), results.drop(2).map { it["remark"].asText() })
        // Every result must come before the coverage event, which reports 66 overall and for each
        // path group.
        assertTrue(events.indexOf(results.last()) < events.indexOfFirst { it["type"].asText() == "CoverageEvent" })
        assertEquals(66, events.ofType("CoverageEvent").single()["coverage"].asInt())
        assertEquals(mapOf("/pets" to 66, "/pets/{id}" to 66), events.ofType("CoverageHitEvent").associate { it["group"].asText() to it["coverage"].asInt() })
    }

    @Test
    fun `selections are ORed and then narrowed by the exclusions`() {
        // The two selections together allow GET /pets/{id} 404 and GET /pets 200, and the
        // exclusion removes the first. One result is left, and the endpoint event lists five
        // endpoints as excluded.
        val events = run(extra = mapOf(
            "selections" to listOf(op("GET", "/pets/{id}", "404"), op("GET", "/pets", "200")),
            "exclusions" to listOf(op("GET", "/pets/{id}", "404")),
        )).second
        assertEquals(mapOf("GET /pets 200" to "Success"), events.results())
        assertEquals(5, events.first()["excluded"].size())
    }

    @Test
    fun `a bad base URL or a file that is not a spec is refused`() {
        // Both registrations get 400: this base URL uses ftp, and notes.txt is not a spec.
        assertEquals(400, register("pets.yaml", url = "ftp://127.0.0.1").statusCode())
        assertEquals(400, register("notes.txt").statusCode())
    }

    @Test
    fun `the stored exchanges and issues of an endpoint are returned`() {
        val id = run().first
        // The stored record of GET /pets/{id} 404 holds the request sent, the reply and an issue
        // in the response body. An operation the run never had gives 400.
        val stored = studio.json(studio.post("/test/$id", op("GET", "/pets/{id}", "404"))).single()
        assertEquals("Failed", stored["result"].asText())
        assertTrue(stored["request"][0]["serializedValue"].asText().startsWith("GET /pets/99"))
        assertTrue(stored["response"][0]["serializedValue"].asText().contains("no pet 99"))
        assertEquals("RESPONSE.BODY", stored["issues"][0]["breadCrumb"].asText())
        assertEquals(400, studio.post("/test/$id", op("GET", "/nowhere", "200")).statusCode())
    }

    @Test
    fun `an undeclared response seen in a run is added to the spec, but not while the run is going`() {
        // This id is registered but never started, so enrichment against it is refused with 400.
        val pending = studio.json(register("pets.yaml"))["id"].asText()
        val observed = op("DELETE", "/pets/{id}", "200")
        val request = mapOf("specFile" to studio.file("pets.yaml"), "identifier" to observed)
        assertEquals(400, studio.post("/test/enrich/$pending", request).statusCode())

        val id = run().first
        // Before enrichment, the stored DELETE 204 exchange is reported as an undeclared response.
        val before = studio.post("/test/$id", op("DELETE", "/pets/{id}", "204", null)).body()
        assertTrue(before.contains("UNDECLARED_RESPONSE"))
        assertEquals(200, studio.post("/test/enrich/$id", request).statusCode())
        val spec = YAMLMapper().readTree(File(studio.file("pets.yaml")))
        // In this JSON pointer ~1 stands for a slash, so the keys are /pets/{id} and
        // application/json.
        val added = spec.at("/paths/~1pets~1{id}/delete/responses/200/content/application~1json/schema/properties")
        assertEquals(listOf("id", "name"), added.fieldNames().asSequence().toList())
        // After enrichment the same record no longer reports it, and the linter returns an empty
        // list for the rewritten spec.
        assertFalse(studio.post("/test/$id", op("DELETE", "/pets/{id}", "204", null)).body().contains("UNDECLARED_RESPONSE"))
        assertEquals("[]", studio.get("/specifications/lint?path=${URLEncoder.encode(studio.file("pets.yaml"), Charsets.UTF_8)}").body())
    }

    @Test
    fun `stopping a task stops its run`() {
        // Port 0 lets the system pick a free port. Every request waits 400 ms and gets an empty
        // 200, because a length of -1 sends no body.
        val slow = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            createContext("/") { ex -> Thread.sleep(400); ex.sendResponseHeaders(200, -1); ex.close() }
            start()
        }
        try {
            val id = studio.json(register("slow.yaml", url = "http://127.0.0.1:${slow.address.port}"))["id"].asText()
            studio.post("/task/start", mapOf("id" to id))
            // Stopping only after the first result event makes the stop land mid-run.
            studio.awaitFrame { it.id == id && it.data.contains("TestResultEvent") }
            val stop = studio.request("/task/$id").DELETE().build()
            val client = HttpClient.newHttpClient()
            assertEquals(200, client.send(stop, HttpResponse.BodyHandlers.ofString()).statusCode())
            studio.awaitFrame { it.id == id && it.data == "Tests complete" }
            // The same DELETE sent again after the run has ended is refused with 400.
            assertEquals(400, client.send(stop, HttpResponse.BodyHandlers.ofString()).statusCode())
            // Fewer than six result events shows the run was cut short.
            assertTrue(studio.frames.count { it.id == id && it.data.contains("TestResultEvent") } < 6)
        } finally { slow.stop(0) }
    }

    @Test
    fun `reaching the test limit raises the alert once`() {
        // The limit is a JVM-wide system property. It is cleared in finally so a failing run
        // cannot leak it into later tests.
        System.setProperty("MAX_TEST_COUNT", "2")
        try { run() } finally { System.clearProperty("MAX_TEST_COUNT") }
        val alerts = studio.frames.filter { it.id == "LICENSE_THRESHOLD_ALERT" }
        // Exactly one alert frame is expected for the whole run, and it must name the limit of 2.
        assertEquals(1, alerts.size)
        assertTrue(alerts.single().data.contains("limit of 2 invocations"))
    }
}
