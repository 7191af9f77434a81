/*
 * Starts a StudioServer on a free loopback port over a temporary copy of a test-resources folder,
 * and opens its SSE stream. A daemon thread turns the stream into Frame objects that tests wait on
 * with awaitFrame or framesOf while they send requests with get and post. petService gives tests a
 * small HTTP backend to call. close stops the server and drops the local session, and must run
 * before the next harness starts.
 */
package io.ralraro.studio.internal.core.studio

import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.ObjectMapper
import com.sun.net.httpserver.HttpServer
import io.ralraro.studio.internal.core.studio.session.SessionRegistry
import io.ralraro.studio.internal.settings.AppSettings
import java.io.File
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.nio.file.Files
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.concurrent.thread
import kotlinx.coroutines.runBlocking

/** One SSE frame of the Studio stream. */
data class Frame(val event: String, val id: String, val data: String)

/** The Studio server over a copy of a test-resources folder, with its SSE stream collected. */
class StudioHarness(resources: String) : AutoCloseable {
    val mapper = ObjectMapper()
    /**
     * The copy lets tests write files without touching the resources themselves.
     */
    val dir: File = Files.createTempDirectory("studio-it").toFile().also { d ->
        File(javaClass.getResource("/$resources")!!.toURI()).copyRecursively(d)
    }
    /**
     * Found by binding port 0 and closing the socket again before the server binds.
     */
    val port = freePort()
    private val server = StudioServer(dir, AppSettings, "127.0.0.1", port)
    private val client = HttpClient.newHttpClient()
    /**
     * The reader thread adds frames while test threads iterate over them, so a copy-on-write list
     * is used.
     */
    val frames = CopyOnWriteArrayList<Frame>()

    init {
        // The stream's headers come with its first event, so keep-alives are sent until they do.
        val pending = client.sendAsync(request("/sse").GET().build(), HttpResponse.BodyHandlers.ofLines())
        while (!pending.isDone) { runBlocking { SessionRegistry.keepAliveAll() }; Thread.sleep(200) }
        val stream = pending.get().body()
        // A daemon thread, so the open stream does not keep the JVM alive.
        thread(isDaemon = true) {
            var event = ""; var id = ""; val data = StringBuilder()
            stream.forEach { line ->
                when {
                    line.startsWith("event: ") -> event = line.removePrefix("event: ")
                    line.startsWith("id: ") -> id = line.removePrefix("id: ")
                    // Several data lines of one frame are joined with "\n", as in SSE.
                    line.startsWith("data: ") -> data.append(if (data.isEmpty()) "" else "\n").append(line.removePrefix("data: "))
                    // A blank line emits a frame only once an event name has been seen. id is not
                    // reset, so a frame without an id line keeps the previous id.
                    line.isEmpty() && event.isNotEmpty() -> { frames.add(Frame(event, id, data.toString())); event = ""; data.clear() }
                }
            }
        }
    }

    /**
     * Every Studio endpoint sits under /_ralraro/studio on 127.0.0.1.
     */
    fun request(path: String): HttpRequest.Builder = HttpRequest.newBuilder(URI("http://127.0.0.1:$port/_ralraro/studio$path"))

    /**
     * A String body is sent as it is, and any other body is serialised as JSON.
     */
    fun post(path: String, body: Any): HttpResponse<String> = client.send(
        request(path).header("Content-Type", "application/json")
            .POST(HttpRequest.BodyPublishers.ofString(body as? String ?: mapper.writeValueAsString(body))).build(),
        HttpResponse.BodyHandlers.ofString())

    fun get(path: String): HttpResponse<String> = client.send(request(path).GET().build(), HttpResponse.BodyHandlers.ofString())

    fun json(response: HttpResponse<String>): JsonNode = mapper.readTree(response.body())

    /** Waits for the first frame (seen so far or later) that satisfies [predicate]. */
    fun awaitFrame(timeoutSeconds: Long = 30, predicate: (Frame) -> Boolean): Frame {
        // Polls every 100 ms and searches from the first frame, so a frame that arrived before the
        // call still counts.
        val deadline = System.currentTimeMillis() + timeoutSeconds * 1000
        while (System.currentTimeMillis() < deadline) {
            frames.firstOrNull(predicate)?.let { return it }
            Thread.sleep(100)
        }
        throw AssertionError("No such frame in $frames")
    }

    /** The frames of one run up to and including its end (or error). */
    fun framesOf(id: String, timeoutSeconds: Long = 30): List<Frame> {
        // Waits for the run's "end" frame, then returns every frame with that id. A failed run
        // also ends with "end", after its error frame.
        awaitFrame(timeoutSeconds) { it.id == id && it.event == "end" }
        return frames.filter { it.id == id }
    }

    fun file(name: String) = File(dir, name).canonicalPath

    /** Stops the server and drops the local session, so the next harness starts a fresh one. */
    override fun close() {
        server.close()
        // runCatching ignores a failure when there is no local session to close.
        runCatching { SessionRegistry.closeSession("__LOCAL__") }
    }

    companion object {
        /**
         * Port 0 makes the system pick a free port, which is read before the socket closes.
         */
        fun freePort(): Int = ServerSocket(0).use { it.localPort }

        /** A small in-memory pets service: POST /pets, GET /pets, GET /pets/{id}; [rename] changes the names it returns. */
        fun petService(rename: (String) -> String = { it }): HttpServer {
            val pets = mutableMapOf<Int, String>()
            val mapper = ObjectMapper()
            return HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
                // One context covers /pets and /pets/<id>. A path with no numeric id, such as
                // /pets or /pets/abc, lists all pets, and an unknown number gives 404.
                createContext("/pets") { ex ->
                    val id = ex.requestURI.path.removePrefix("/pets").trim('/').toIntOrNull()
                    val (status, body) = when {
                        ex.requestMethod == "POST" -> {
                            val name = mapper.readTree(ex.requestBody).path("name").asText()
                            // Ids follow creation order, so the first POST gets 1.
                            val newId = pets.size + 1
                            pets[newId] = name
                            // rename changes only the names sent back, while the stored names stay
                            // as posted.
                            201 to mapOf("id" to newId, "name" to rename(name))
                        }
                        id == null -> 200 to pets.map { mapOf("id" to it.key, "name" to rename(it.value)) }
                        id in pets -> 200 to mapOf("id" to id, "name" to rename(pets[id]!!))
                        else -> 404 to mapOf("error" to "no pet $id")
                    }
                    val bytes = mapper.writeValueAsBytes(body)
                    ex.responseHeaders.add("Content-Type", "application/json")
                    // The length is the exact byte count of the body that is written next.
                    ex.sendResponseHeaders(status, bytes.size.toLong())
                    ex.responseBody.use { it.write(bytes) }
                }
                // The server listens on a system-chosen port, which the caller reads from its
                // address.
                start()
            }
        }
    }
}
