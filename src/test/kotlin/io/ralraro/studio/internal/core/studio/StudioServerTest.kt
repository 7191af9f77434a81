/*
 * Starts one StudioServer on a free loopback port and checks its HTTP routes with a JDK HttpClient
 * that never follows redirects, so a 302 and its Location can be asserted directly. The server,
 * temp specs dir and port are built once and shared by every test, and the server is closed only
 * after all of them. The task test ties three paths together: a task registered directly in the
 * local session's registry, the SSE stream read on a separate thread, and the start and delete
 * routes that drive the task to its end event.
 */
package io.ralraro.studio.internal.core.studio

import io.ralraro.studio.internal.core.studio.events.StudioEvent
import io.ralraro.studio.internal.core.studio.events.EventType
import io.ralraro.studio.internal.core.studio.session.SessionRegistry
import io.ralraro.studio.internal.settings.AppSettings
import kotlinx.coroutines.delay
import java.net.ServerSocket
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.nio.file.Files
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.TestInstance
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class StudioServerTest {
    /**
     * Binding port 0 makes the OS pick a free port. The socket is closed right away so the server
     * can bind that port.
     */
    private val port = ServerSocket(0).use { it.localPort }
    private val specsDir = Files.createTempDirectory("specs").toFile()
    private val server = StudioServer(specsDir, AppSettings, "127.0.0.1", port)
    private val client = HttpClient.newBuilder().followRedirects(HttpClient.Redirect.NEVER).build()

    @AfterAll
    fun stop() = server.close()

    /**
     * Every request carries a JSON Content-Type, even a GET or DELETE with no body. A null body is
     * sent as an empty publisher.
     */
    private fun send(method: String, path: String, body: String? = null): HttpResponse<String> {
        val request = HttpRequest.newBuilder(URI("http://127.0.0.1:$port$path"))
            .method(method, body?.let { HttpRequest.BodyPublishers.ofString(it) } ?: HttpRequest.BodyPublishers.noBody())
            .header("Content-Type", "application/json")
            .build()
        return client.send(request, HttpResponse.BodyHandlers.ofString())
    }

    @Test
    fun `serves the redirect, health, page, status and process list`() {
        val root = send("GET", "/")
        assertEquals(302, root.statusCode())
        assertEquals("/_ralraro/studio", root.headers().firstValue("Location").get())
        assertEquals(200, send("GET", "/health").statusCode())
        val page = send("GET", "/_ralraro/studio")
        assertEquals(200, page.statusCode())
        assertTrue(page.body().contains("local-user"), page.body())
        assertTrue(page.body().contains("e.g. 8080"))
        assertEquals("""{"status":"OK"}""", send("GET", "/_ralraro/studio/status").body().replace(" ", ""))
        assertTrue(send("GET", "/_ralraro/studio/process/events").body().startsWith("["))
    }

    @Test
    fun `unknown tasks are refused`() {
        val start = send("POST", "/_ralraro/studio/task/start", """{"id":"nope"}""")
        assertEquals(400, start.statusCode())
        assertTrue(start.body().contains("No task with id nope found"), start.body())
        val stop = send("DELETE", "/_ralraro/studio/task/nope")
        assertEquals(400, stop.statusCode())
        assertTrue(stop.body().contains("Invalid Event ID, task does not exist"), stop.body())
    }

    @Test
    fun `a registered task starts and stopping it streams its end event`() {
        send("GET", "/health")
        val session = SessionRegistry.getSession("__LOCAL__")
        val started = CompletableFuture<Boolean>()
        // The task signals that it started and then suspends for a minute, so it is still running
        // when the DELETE arrives.
        session.taskRegistry.register("run-1") { started.complete(true); delay(60_000) }

        val stream = client.sendAsync(
            HttpRequest.newBuilder(URI("http://127.0.0.1:$port/_ralraro/studio/sse")).build(),
            HttpResponse.BodyHandlers.ofLines()
        ).get(20, TimeUnit.SECONDS)
        // Reads the line stream on another thread. It skips every line before the end event and
        // keeps that event's event, id and data lines.
        val endFrame = CompletableFuture.supplyAsync {
            stream.body().dropWhile { it != "event: end" }.limit(3).toList()
        }
        // Gives the SSE subscription time to be in place before the task starts, so the end frame
        // is not sent before anyone listens.
        Thread.sleep(300)

        assertEquals(200, send("POST", "/_ralraro/studio/task/start", """{"id":"run-1"}""").statusCode())
        assertTrue(started.get(10, TimeUnit.SECONDS))
        // The specPath query parameter is expected to reach the stored removal event checked
        // below.
        assertEquals(200, send("DELETE", "/_ralraro/studio/task/run-1?specPath=api.yaml").statusCode())
        assertEquals(listOf("event: end", "id: run-1", "data: Execution halted by user"), endFrame.get(10, TimeUnit.SECONDS))
        // Besides the SSE frame, the event bus snapshot must hold a removal record for run-1 that
        // carries the spec path.
        assertTrue(session.eventBus.snapshot().any { it.id == "run-1" && it.remove && it.specPath == "api.yaml" })
    }

    @Test
    fun `a multi-line event is one frame with a data field per line`() {
        // Each line of a multi-line message gets its own data: prefix, and the frame ends with a
        // blank line, as SSE framing requires.
        assertEquals("event: error\nid: x\ndata: first\ndata: second\n\n", StudioEvent("x", EventType.ERROR, "first\nsecond").toString())
    }
}
