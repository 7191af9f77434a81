package io.ralraro.studio.internal.core.studio.handlers

import io.ktor.client.plugins.cookies.HttpCookies
import io.ktor.client.request.get
import io.ktor.client.request.post
import io.ktor.client.statement.bodyAsText
import io.ktor.http.HttpStatusCode
import io.ktor.server.application.call
import io.ktor.server.response.respond
import io.ktor.server.routing.get
import io.ktor.server.routing.routing
import io.ktor.server.testing.ApplicationTestBuilder
import io.ktor.server.testing.testApplication
import io.ralraro.studio.internal.core.studio.cache.CacheDirStrategy
import io.ralraro.studio.internal.core.studio.configureStudio
import io.ralraro.studio.internal.settings.AppSettings
import java.net.URLDecoder
import java.nio.file.Files
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue

class HostedModeTest {
    private val specsDir = Files.createTempDirectory("hosted").toFile()
    private val templateDir = Files.createTempDirectory("template").toFile().also {
        it.resolve("orders.yaml").writeText("openapi: 3.0.0\n")
    }

    init {
        System.setProperty("studio.running.mode", "hosted")
        System.setProperty("studio.template.dir", templateDir.path)
        System.setProperty("studio.base.url", "https://studio.example.test")
    }

    private fun hostedStudio(block: suspend ApplicationTestBuilder.() -> Unit) = testApplication {
        application {
            configureStudio(specsDir, AppSettings)
            // Stands where Google's callback would sign the user in.
            routing {
                get("/auth/test-login") {
                    createWorkingDirectory(AppSettings, specsDir, "ada@example.test")
                    val workDir = CacheDirStrategy.hosted.resolve(specsDir, "ada@example.test")
                    createSession(call, CacheDirStrategy.hosted, "Ada", "ada@example.test", workDir.canonicalPath, AppSettings)
                    call.respond(HttpStatusCode.OK)
                }
            }
        }
        block()
    }

    @Test
    fun `without a session the page goes to login and the API answers 401`() = hostedStudio {
        val client = createClient { followRedirects = false }
        val page = client.get("/_ralraro/studio")
        assertEquals(HttpStatusCode.Found, page.status)
        assertEquals("/auth/login", page.headers["Location"])
        assertTrue(client.get("/auth/login").bodyAsText().contains("/auth/google"))
        assertEquals(HttpStatusCode.Unauthorized, client.get("/_ralraro/studio/status").status)
        val google = client.get("/auth/google")
        assertEquals(HttpStatusCode.Found, google.status)
        val location = URLDecoder.decode(google.headers["Location"]!!, Charsets.UTF_8)
        assertTrue(location.startsWith("https://accounts.google.com/"), location)
        assertTrue(location.contains("redirect_uri=https://studio.example.test/auth/google/callback"), location)
    }

    @Test
    fun `a signed-in user works in a copy of the template until reset and logout`() = hostedStudio {
        val client = createClient { followRedirects = false; install(HttpCookies) }
        assertEquals(HttpStatusCode.OK, client.get("/auth/test-login").status)
        val workDir = CacheDirStrategy.hosted.resolve(specsDir, "ada@example.test")
        assertEquals("openapi: 3.0.0\n", workDir.resolve("orders.yaml").readText())

        assertTrue(client.get("/_ralraro/studio").bodyAsText().contains("ada@example.test"))
        assertTrue(client.get("/_ralraro/studio/specifications/tree").bodyAsText().contains("orders.yaml"))
        val inside = client.get("/_ralraro/studio/content/load?path=${workDir.resolve("orders.yaml").path}")
        assertEquals("openapi: 3.0.0\n", inside.bodyAsText())
        val outside = client.get("/_ralraro/studio/content/load?path=${templateDir.resolve("orders.yaml").path}")
        assertEquals(HttpStatusCode.BadRequest, outside.status)

        workDir.resolve("orders.yaml").writeText("changed")
        workDir.resolve("extra.yaml").writeText("extra")
        assertEquals(HttpStatusCode.OK, client.post("/_ralraro/studio/specifications/reset").status)
        assertEquals("openapi: 3.0.0\n", workDir.resolve("orders.yaml").readText())
        assertFalse(workDir.resolve("extra.yaml").exists())

        assertEquals(HttpStatusCode.Found, client.get("/auth/logout").status)
        assertEquals(HttpStatusCode.Unauthorized, client.get("/_ralraro/studio/status").status)
    }
}
