/*
 * Drives the studio's Arazzo workflow routes against the harness's pets.arazzo.yaml. Runs are
 * registered through /workflow/test with the petsApi source pointed at a local pet service,
 * started via /task/start and read back as that id's frames. Other tests cover several routes:
 * diagrams, inputs, servers and step lists, generating and exporting a workflow from a
 * node-and-edge flow, validation, and a mock answering the workflows' steps.
 */
package io.ralraro.studio.internal.core.studio.handlers

import io.ralraro.studio.internal.core.studio.Frame
import io.ralraro.studio.internal.core.studio.StudioHarness
import java.io.File
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

class WorkflowRoutesTest {
    private val studio = StudioHarness("workflows")
    private val spec = studio.file("pets.arazzo.yaml")

    @AfterTest
    fun close() = studio.close()

    private fun runWorkflows(service: Int): Pair<String, List<Frame>> {
        // The servers map overrides petsApi's base URL with the test service. path yields an empty
        // id rather than null if the reply has none.
        val id = studio.json(studio.post("/workflow/test", mapOf("path" to spec, "servers" to mapOf("petsApi" to "http://127.0.0.1:$service")))).path("id").asText()
        assertEquals(200, studio.post("/task/start", mapOf("id" to id)).statusCode())
        return id to studio.framesOf(id)
    }

    @Test
    fun `a workflow test reports each step, stores its records and keeps the run's diagrams`() {
        val service = StudioHarness.petService()
        try {
            val (id, frames) = runWorkflows(service.address.port)
            val results = frames.filter { it.event == "data" }.map { studio.mapper.readTree(it.data) }
            // Step results must arrive in the order adoptPet create, adoptPet fetch, listPets
            // list, and all must succeed; the frames are printed if not.
            assertEquals(listOf("adoptPet/create", "adoptPet/fetch", "listPets/list"), results.map { "${it["workflow"].asText()}/${it["step"].asText()}" })
            assertTrue(results.all { it["_result"].asText() == "success" }, frames.toString())
            assertEquals("end", frames.last().event)

            val records = studio.json(studio.post("/workflow/$id", mapOf("workflow" to "adoptPet", "step" to "fetch")))
            assertEquals("Success", records[0]["result"].asText())
            // The stored request carries the absolute URL with the test service's port.
            assertTrue(records[0]["request"][0]["serializedValue"].asText().startsWith("GET http://127.0.0.1:${service.address.port}/pets/1"))
            assertEquals(listOf("adoptPet", "listPets"), studio.json(studio.get("/workflow/$id/contexts")).map { it["name"].asText() })
            // In the w<workflow>s<step> node naming, w0s1 is the second step of the first
            // workflow, so adoptPet's fetch step must be marked passed.
            assertTrue(studio.get("/workflow/$id/diagram?diagramId=adoptPet").body().contains("class w0s1 passed"))
        } finally { service.stop(0) }
    }

    @Test
    fun `replies that miss a simple or a JSONPath success criterion fail their steps`() {
        // Against this service the first step must pass while the other two miss their success
        // criteria.
        val service = StudioHarness.petService { "Max" }
        try {
            val frames = runWorkflows(service.address.port).second.filter { it.event == "data" }.map { studio.mapper.readTree(it.data) }
            assertEquals(listOf("success", "failed", "failed"), frames.map { it["_result"].asText() })
        } finally { service.stop(0) }
    }

    @Test
    fun `skeleton diagram, input file, servers and the step list of the Arazzo file`() {
        // The skeleton has no run status, so it is checked only for the plain edge from the first
        // step to the second.
        assertTrue(studio.get("/workflow/diagram?specPath=$spec").body().contains("w0s0 --> w0s1"))
        // The input file is named after the spec with _input.json appended.
        assertTrue(studio.get("/workflow/input?specPath=$spec").body().contains("pets.arazzo_input.json"))
        val servers = studio.json(studio.get("/workflow/servers?specPath=$spec"))
        assertEquals("petsApi", servers[0]["name"].asText())
        assertEquals("http://127.0.0.1:1/", servers[0]["servers"][0][0].asText())
        val steps = studio.json(studio.post("/specifications/endpoints?specification=$spec", "[]"))
        assertEquals(listOf("adoptPet/create", "adoptPet/fetch", "listPets/list"), steps["endpoints"].map { "${it["workflow"].asText()}/${it["step"].asText()}" })
    }

    @Test
    fun `generate fills a flow's workflow from the OpenAPI source and export writes the Arazzo file`() {
        // Node b is listed before a, but the edge runs from a to b. So the generated workflow puts
        // createPet first and feeds its output id into b's parameter.
        val flow = mapOf("name" to "adopt", "sources" to listOf(mapOf("name" to "petsApi", "path" to "pets.yaml")),
            "nodes" to listOf(mapOf("id" to "b", "data" to mapOf("method" to "get", "path" to "/pets/{petId}")), mapOf("id" to "a", "data" to mapOf("operationId" to "createPet"))),
            "edges" to listOf(mapOf("source" to "a", "target" to "b")))
        val generated = studio.json(studio.post("/workflow/generate", flow))
        val steps = generated["workflow"]["workflows"][0]["steps"]
        assertEquals("\$inputs.name", steps[0]["requestBody"]["payload"]["name"].asText())
        assertEquals("\$steps.createPet.outputs.id", steps[1]["parameters"][0]["value"].asText())
        assertEquals("\$statusCode == 201", steps[0]["successCriteria"][0]["condition"].asText())
        // The returned nodes keep their given order and gain step ids: a takes its operationId,
        // and b, given only by method and path, becomes step2.
        assertEquals(listOf("step2", "createPet"), generated["nodes"].map { it["data"]["stepId"].asText() })

        val written = File(studio.json(studio.post("/workflow/export", generated))["specFilePath"].asText())
        // Export writes the Arazzo file with adopt.arazzo_input.json beside it, and the written
        // file must then pass validation.
        assertTrue(written.isFile && written.resolveSibling("adopt.arazzo_input.json").isFile)
        assertEquals(200, studio.post("/validate/arazzo", mapOf("path" to written.path, "content" to written.readText())).statusCode())
    }

    @Test
    fun `validation reports a broken reference and a wrong input`() {
        // A reference pointed at a step that does not exist must fail validation with an
        // unknown-step message, while the unedited file passes.
        val broken = File(spec).readText().replace("\$steps.create.outputs.id", "\$steps.nothing.outputs.id")
        val refs = studio.post("/workflow/validate", mapOf("path" to spec, "content" to broken))
        assertTrue(refs.statusCode() >= 400 && refs.body().contains("unknown step \$steps.nothing"), refs.body())
        // A number for adoptPet's name must be rejected by the inputs check.
        val input = studio.post("/validate/arazzo/input", mapOf("path" to studio.file("pets.arazzo_input.json"), "content" to """{"adoptPet": {"name": 5}}"""))
        assertTrue(input.statusCode() >= 400 && input.body().contains("adoptPet inputs"), input.body())
        assertEquals(200, studio.post("/validate/arazzo", mapOf("path" to spec, "content" to File(spec).readText())).statusCode())
    }

    @Test
    fun `the workflow mock answers each source's steps and reports calls and diagrams`() {
        val port = StudioHarness.freePort()
        val started = studio.json(studio.post("/mock/start", mapOf("specPath" to spec, "port" to port, "servers" to mapOf("petsApi" to "http://127.0.0.1:$port"))))
        val eventId = started["eventId"].asText()
        assertEquals("http://0.0.0.0:$port", started["url"].asText())
        val http = HttpClient.newHttpClient()
        fun call(method: String, path: String, body: String?) = http.send(HttpRequest.newBuilder(URI("http://127.0.0.1:$port$path"))
            .method(method, body?.let { HttpRequest.BodyPublishers.ofString(it) } ?: HttpRequest.BodyPublishers.noBody()).build(), HttpResponse.BodyHandlers.ofString())
        val created = call("POST", "/pets", """{"name":"Rex"}""")
        assertEquals(201, created.statusCode())
        assertEquals("Rex", studio.mapper.readTree(created.body())["name"].asText())
        assertEquals(200, call("GET", "/pets/7", null).statusCode())
        // DELETE /pets/7 gets 404 but is still reported, named by method and path instead of by a
        // step id.
        assertEquals(404, call("DELETE", "/pets/7", null).statusCode())
        studio.post("/mock/stop", mapOf("id" to eventId))
        val events = studio.framesOf(eventId).filter { it.event == "data" }.map { studio.mapper.readTree(it.data) }
        assertEquals(setOf("create", "fetch", "DELETE /pets/7"), events.filter { it["type"].asText() == "ArazzoMockServerEvent" }.map { it["step"].asText() }.toSet())
        assertTrue(events.any { it["type"].asText() == "ArazzoMockDiagramEvent" && it["name"].asText() == "adoptPet" })
    }
}
