/*
 * Runs the proxy command through picocli with a ralraro.yaml written to a temporary directory. It
 * checks that a consumed spec is served from its examples, that other paths reach the pet service,
 * and that an edited example is picked up. A spec that will not parse must end the command with
 * exit code 1.
 */
package io.ralraro.studio.internal.local

import io.ralraro.studio.internal.core.studio.StudioHarness
import java.io.File
import java.net.ServerSocket
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.nio.file.Files
import kotlin.concurrent.thread
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import picocli.CommandLine

class ProxyCommandTest {
    private val http = HttpClient.newHttpClient()

    /**
     * Any failure, such as the proxy not listening yet, gives null, so polls simply retry.
     */
    private fun get(url: String): HttpResponse<String>? = runCatching {
        http.send(HttpRequest.newBuilder(URI(url)).GET().build(), HttpResponse.BodyHandlers.ofString())
    }.getOrNull()

    private fun await(check: () -> Boolean) {
        // Makes up to 150 checks 200 ms apart, about 30 seconds, then one final check that fails
        // the test if it is still false.
        repeat(150) { if (check()) return; Thread.sleep(200) }
        assertTrue(check())
    }

    @Test
    fun `studio proxy answers the config's mocked specs from a stub, forwards the rest and reloads on change`() {
        val dir = Files.createTempDirectory("proxy-cli").toFile()
        // The resources are copied so the example can be edited without touching the originals.
        File(javaClass.getResource("/mocks")!!.toURI()).copyRecursively(dir)
        val service = StudioHarness.petService()
        val port = StudioHarness.freePort()
        val config = File(dir, "ralraro.yaml").apply {
            writeText("version: 2\nproxy:\n  port: $port\n  targetUrl: http://127.0.0.1:${service.address.port}\n  consumes:\n    - ${File(dir, "orders.yaml").path}\n")
        }
        // execute blocks while the proxy serves, so it runs on a daemon thread that does not keep
        // the JVM alive.
        thread(isDaemon = true) { CommandLine(ProxyCommand()).execute("-c", config.path, "--host", "127.0.0.1") }
        val proxy = "http://127.0.0.1:$port"
        try {
            await { get("$proxy/orders/7")?.body()?.contains("pencil") == true }
            // /pets is not in orders.yaml, so it must be forwarded to the pet service, which
            // answers an empty list.
            assertEquals("[]", get("$proxy/pets")!!.body().replace(" ", ""))
            val example = File(dir, "orders_examples/order-7.json")
            example.writeText(example.readText().replace("pencil", "crayon"))
            await { get("$proxy/orders/7")?.body()?.contains("crayon") == true }
        } finally {
            service.stop(0)
        }
    }

    @Test
    fun `a mock spec that fails to load ends studio proxy and frees its port`() {
        val dir = Files.createTempDirectory("proxy-cli").toFile()
        val spec = File(dir, "broken.yaml").apply { writeText("openapi: 3.0.0\ninfo: {title: x\n") }
        val port = StudioHarness.freePort()
        val config = File(dir, "ralraro.yaml").apply {
            writeText("version: 2\nproxy:\n  port: $port\n  targetUrl: http://127.0.0.1:${StudioHarness.freePort()}\n  consumes:\n    - ${spec.path}\n")
        }
        assertEquals(1, CommandLine(ProxyCommand()).execute("-c", config.path, "--host", "127.0.0.1"))
        // Binding a new socket to the port throws if the command still holds it.
        ServerSocket(port).close()
    }
}
