/*
 * Runs a v2 config that provides hello.yaml and consumes orders.yaml, once through the studio's
 * /content/execute route and once through RunCommand under picocli. A small JDK HttpServer acts as
 * the provided service: it calls the mock on mockPort and answers well only when the mock answers
 * 200, so a passing test shows the mock was up. The route test follows the run over SSE. A process
 * frame announces the TEST task, which is then started by its id. The run's frames must show the
 * mock ready, the tests completed and the end, after which the mock port refuses connections.
 */
package io.ralraro.studio.internal.core.studio.handlers

import com.sun.net.httpserver.HttpServer
import io.ralraro.studio.internal.core.studio.StudioHarness
import io.ralraro.studio.internal.local.RunCommand
import java.io.File
import java.net.InetSocketAddress
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import picocli.CommandLine
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

/** Config runs: a ralraro.yaml providing hello.yaml (a service that calls the orders API) and consuming orders.yaml (mocked). */
class ConfigRunTest {
    private val studio = StudioHarness("configrun")
    /**
     * The same port is used for the config's consumes entry and for the service's outbound call.
     */
    private val mockPort = StudioHarness.freePort()
    private val http = HttpClient.newHttpClient()

    @AfterTest
    fun close() = studio.close()

    /** GET /hello answers 200 with [message] only when the consumed orders mock answers. */
    private fun helloService(message: String = "\"hi\"") = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        // Any failure to reach the mock, such as a refused connection, counts as unavailable and
        // gives a 500.
        createContext("/hello") { ex ->
            val order = runCatching { http.send(HttpRequest.newBuilder(URI("http://127.0.0.1:$mockPort/orders/1")).build(), HttpResponse.BodyHandlers.ofString()) }.getOrNull()
            // With the default message the body is {"message": "hi"}. With message 5 it is
            // {"message": 5}, a number instead of a string.
            val (status, body) = if (order?.statusCode() == 200) 200 to """{"message": $message}""" else 500 to """{"error": "orders unavailable"}"""
            ex.responseHeaders.add("Content-Type", "application/json")
            // The length passed is the string length, which equals the byte count only for ASCII
            // bodies like these.
            ex.sendResponseHeaders(status, body.length.toLong())
            ex.responseBody.use { it.write(body.toByteArray()) }
        }
        start()
    }

    /**
     * Overwrites ralraro.yaml in the given dir with a v2 config whose filesystem contract reads
     * specs from that dir.
     */
    private fun config(dir: File, servicePort: Int) = File(dir, "ralraro.yaml").apply {
        writeText("""
            version: 2
            contracts:
              - filesystem: {directory: .}
                provides:
                  - baseUrl: http://127.0.0.1:$servicePort
                    specs: [hello.yaml]
                consumes:
                  - port: $mockPort
                    specs: [orders.yaml]
        """.trimIndent())
    }

    @Test
    fun `content execute mocks the consumed spec, runs the provided spec's tests once started and cleans up`() {
        val service = helloService()
        try {
            val config = config(studio.dir, service.address.port)
            // The returned id identifies this run's SSE frames. Its test is a separate task,
            // announced under the process id.
            val runId = studio.json(studio.post("/content/execute", mapOf("path" to config.canonicalPath, "content" to config.readText()))).path("id").asText()
            val registered = studio.awaitFrame { it.id == "process" && it.data.contains("\"TEST\"") && it.data.contains("hello.yaml") }
            val testId = studio.mapper.readTree(registered.data)["id"].asText()
            studio.post("/task/start", mapOf("id" to testId))
            val results = studio.framesOf(testId).map { it.data }
            assertTrue(results.any { it.contains("\"TestResultEvent\"") && it.contains("\"Success\"") }, results.toString())
            val stages = studio.framesOf(runId, 60).map { it.data }
            assertTrue(stages.any { it.startsWith("[READY] Mock ready: orders.yaml") }, stages.toString())
            assertTrue(stages.any { it.startsWith("[TEST] Completed") }, stages.toString())
            assertTrue(stages.last().contains("Execution complete"), stages.toString())
            // After the run, the mock must be gone, so a call to its port fails.
            assertTrue(runCatching { http.send(HttpRequest.newBuilder(URI("http://127.0.0.1:$mockPort/orders/1")).build(), HttpResponse.BodyHandlers.ofString()) }.isFailure)
        } finally { service.stop(0) }
    }

    @Test
    fun `content execute refuses a file that is not a config`() {
        assertEquals(400, studio.post("/content/execute", mapOf("path" to studio.file("hello.yaml"), "content" to "")).statusCode())
    }

    @Test
    fun `studio run exits 0 when the provided spec's tests pass against a service using the stub`() {
        val service = helloService()
        try {
            assertEquals(0, CommandLine(RunCommand()).execute("-c", config(studio.dir, service.address.port).path))
            // The run writes a CTRF report under the build dir, and it must record one passed
            // test.
            assertTrue(File("build/reports/ralraro/ctrf/ctrf-report.json").readText().contains("\"passed\" : 1"))
        } finally { service.stop(0) }
    }

    @Test
    fun `studio run exits 1 for a failing service and for a missing config`() {
        // Message 5 makes the service answer a number, which is expected to fail the provided
        // spec's test.
        val service = helloService(message = "5")
        try {
            assertEquals(1, CommandLine(RunCommand()).execute("-c", config(studio.dir, service.address.port).path))
            // A missing config file also exits with 1.
            assertEquals(1, CommandLine(RunCommand()).execute("-c", File(studio.dir, "missing.yaml").path))
        } finally { service.stop(0) }
    }
}
