/*
 * Starts the studio in hosted mode on an embedded Netty server, configured through system
 * properties for the mode, a template dir and the public base URL. Tests drive it with a client
 * that keeps cookies and never follows redirects. An extra login route creates the user's working
 * dir and session directly, so tests can sign in without the external provider. Without a session,
 * pages redirect to login and API calls get 401. With one, the user works in a copy of the
 * template, can read files only inside it, can reset it to the template, and loses access after
 * logout.
 */
package io.ralraro.studio.internal.core.studio.handlers

import io.ktor.http.HttpStatusCode
import io.ktor.server.application.call
import io.ktor.server.engine.embeddedServer
import io.ktor.server.netty.Netty
import io.ktor.server.response.respond
import io.ktor.server.routing.get
import io.ktor.server.routing.routing
import io.ralraro.studio.internal.core.studio.StudioHarness
import io.ralraro.studio.internal.core.studio.cache.CacheDirStrategy
import io.ralraro.studio.internal.core.studio.configureStudio
import io.ralraro.studio.internal.settings.AppSettings
import java.net.CookieManager
import java.net.URI
import java.net.URLDecoder
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.nio.file.Files
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue

class HostedModeTest {
    private val specsDir = Files.createTempDirectory("hosted").toFile()
    /**
     * The template holds one small spec, which each signed-in user's working dir is expected to
     * receive as a copy.
     */
    private val templateDir = Files.createTempDirectory("template").toFile().also {
        it.resolve("orders.yaml").writeText("openapi: 3.0.0\n")
    }

    /**
     * The properties are set in init, before any server is built in a test. They apply to the
     * whole JVM.
     */
    init {
        System.setProperty("studio.running.mode", "hosted")
        System.setProperty("studio.template.dir", templateDir.path)
        System.setProperty("studio.base.url", "https://studio.example.test")
    }

    /**
     * The cookie manager carries the session cookie from one call to the next, as a browser would.
     */
    private class Client(val port: Int) {
        private val http = HttpClient.newBuilder().cookieHandler(CookieManager()).followRedirects(HttpClient.Redirect.NEVER).build()
        fun send(path: String, method: String = "GET"): HttpResponse<String> = http.send(
            HttpRequest.newBuilder(URI("http://127.0.0.1:$port$path")).method(method, HttpRequest.BodyPublishers.noBody()).build(),
            HttpResponse.BodyHandlers.ofString())
        fun get(path: String) = send(path)
        fun post(path: String) = send(path, "POST")
    }

    /**
     * Each test gets its own server on a free port, and the server is stopped whether or not the
     * block succeeds.
     */
    private fun hostedStudio(block: Client.() -> Unit) {
        val port = StudioHarness.freePort()
        val server = embeddedServer(Netty, port = port, host = "127.0.0.1") {
            configureStudio(specsDir, AppSettings)
            // Stands where Google's callback would sign the user in.
            routing {
                get("/auth/test-login") {
                    // The working dir is created from the template first, and the session then
                    // points at its canonical path.
                    createWorkingDirectory(AppSettings, specsDir, "ada@example.test")
                    val workDir = CacheDirStrategy.hosted.resolve(specsDir, "ada@example.test")
                    createSession(call, CacheDirStrategy.hosted, "Ada", "ada@example.test", workDir.canonicalPath, AppSettings)
                    call.respond(HttpStatusCode.OK)
                }
            }
        }.start()
        try { Client(port).block() } finally { server.stop(0, 0) }
    }

    @Test
    fun `without a session the page goes to login and the API answers 401`() = hostedStudio {
        val page = get("/_ralraro/studio")
        assertEquals(302, page.statusCode())
        assertEquals("/auth/login", page.headers().firstValue("Location").get())
        assertTrue(get("/auth/login").body().contains("/auth/google"))
        assertEquals(401, get("/_ralraro/studio/status").statusCode())
        val google = get("/auth/google")
        assertEquals(302, google.statusCode())
        // The Location is URL-decoded so that redirect_uri can be matched in plain form.
        val location = URLDecoder.decode(google.headers().firstValue("Location").get(), Charsets.UTF_8)
        assertTrue(location.startsWith("https://accounts.google.com/"), location)
        assertTrue(location.contains("redirect_uri=https://studio.example.test/auth/google/callback"), location)
        // The callback takes a code only with the state this browser was sent to Google with.
        val state = Regex("state=([^&]+)").find(location)!!.groupValues[1]
        // A callback with no state, or with a state this client was not given, gets 400. Only the
        // matching state gets past that check, and it then fails with 500 for the code abc.
        assertEquals(400, get("/auth/google/callback?code=abc").statusCode())
        assertEquals(400, get("/auth/google/callback?code=abc&state=other").statusCode())
        assertEquals(500, get("/auth/google/callback?code=abc&state=$state").statusCode())
    }

    @Test
    fun `a signed-in user works in a copy of the template until reset and logout`() = hostedStudio {
        assertEquals(200, get("/auth/test-login").statusCode())
        val workDir = CacheDirStrategy.hosted.resolve(specsDir, "ada@example.test")
        // The template file is copied unchanged into the user's working dir.
        assertEquals("openapi: 3.0.0\n", workDir.resolve("orders.yaml").readText())

        assertTrue(get("/_ralraro/studio").body().contains("ada@example.test"))
        assertTrue(get("/_ralraro/studio/specifications/tree").body().contains("orders.yaml"))
        val inside = get("/_ralraro/studio/content/load?path=${workDir.resolve("orders.yaml").path}")
        assertEquals("openapi: 3.0.0\n", inside.body())
        // Loading a file outside the working dir, even the template's own copy, is answered with
        // Access denied.
        val outside = get("/_ralraro/studio/content/load?path=${templateDir.resolve("orders.yaml").path}")
        assertTrue(outside.body().contains("Access denied"), outside.body())

        workDir.resolve("orders.yaml").writeText("changed")
        workDir.resolve("extra.yaml").writeText("extra")
        // Reset restores changed files to the template content and removes files that the template
        // does not have.
        assertEquals(200, post("/_ralraro/studio/specifications/reset").statusCode())
        assertEquals("openapi: 3.0.0\n", workDir.resolve("orders.yaml").readText())
        assertFalse(workDir.resolve("extra.yaml").exists())

        // Logout redirects and ends the session, so the API is back to answering 401.
        assertEquals(302, get("/auth/logout").statusCode())
        assertEquals(401, get("/_ralraro/studio/status").statusCode())
    }
}
