/*
 * Tests the specification, content and validation routes on a workspace holding petstore.yaml,
 * events.yaml, faulty.yaml, notes.txt and a sub folder. It covers the tree, endpoint listing,
 * loading and saving content, multipart import with a size cap, linting, dictionary generation,
 * backward-compatibility checks and OpenAPI validation. It also calls validateSpecFile,
 * parseSizeValue and ensureWithinBase directly, and drives a FileWatcher on its own temporary
 * directory. Paths outside the workspace are checked to be refused by both tree and content load.
 */
package io.ralraro.studio.internal.core.studio.handlers

import io.ralraro.core.pattern.HasFailure
import io.ralraro.core.pattern.HasValue
import io.ralraro.studio.internal.core.studio.StudioHarness
import io.ralraro.studio.internal.core.studio.events.FileWatcher
import java.io.File
import java.net.URLEncoder
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.nio.file.Files
import java.nio.file.StandardWatchEventKinds
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertTrue

class SpecRoutesTest {
    private val studio = StudioHarness("specs")
    private val petstore = studio.file("petstore.yaml")

    @AfterTest
    fun close() = studio.close()

    /**
     * Paths are URL-encoded so that separators survive as a single query value.
     */
    private fun q(path: String) = URLEncoder.encode(path, Charsets.UTF_8)

    @Test
    fun `the tree lists a directory one level deep, expands an OpenAPI file and refuses paths outside the workspace`() {
        // The top level lists the folder first and then files by name, each typed by its content:
        // asyncapi, openapi, or file for plain text.
        val top = studio.json(studio.get("/specifications/tree"))
        assertEquals(listOf("sub", "events.yaml", "faulty.yaml", "notes.txt", "petstore.yaml"), top.map { it["title"].asText() })
        assertEquals(listOf("folder", "asyncapi", "openapi", "file", "openapi"), top.map { it["type"].asText() })

        // Passing an OpenAPI file as path expands it into path nodes with operation children;
        // /pets/{id} has get and options. Each operationId is prefixed by
        // $sourceDescriptions.PetstoreApi.
        val operations = studio.json(studio.get("/specifications/tree?path=${q(petstore)}"))
        assertEquals(listOf("/pets", "/pets/{id}"), operations.map { it["title"].asText() })
        assertEquals(listOf("listPets", "createPet"), operations[0]["children"].map { it["title"].asText() })
        assertEquals(listOf("get", "options"), operations[1]["children"].map { it["type"].asText() })
        assertEquals("\$sourceDescriptions.PetstoreApi.listPets", operations[0]["children"][0]["data"]["operationId"].asText())

        assertEquals(listOf("inventory.yaml"), studio.json(studio.get("/specifications/tree?path=${q(studio.file("sub"))}")).map { it["title"].asText() })
        // The workspace's parent lies outside it, so any status of 400 or above is accepted as a
        // refusal.
        assertTrue(studio.get("/specifications/tree?path=${q(studio.dir.parentFile.canonicalPath)}").statusCode() >= 400)
    }

    @Test
    fun `a loaded OpenAPI spec lists its endpoints with statuses and content types`() {
        // load accepts petstore.yaml as openapi and refuses notes.txt, which is not a spec, with
        // 400.
        assertEquals(200, studio.post("/specifications/load", mapOf("path" to petstore, "name" to "petstore.yaml", "type" to "openapi")).statusCode())
        assertEquals(400, studio.post("/specifications/load", mapOf("path" to studio.file("notes.txt"), "name" to "notes.txt", "type" to "openapi")).statusCode())

        // target=test adds a baseURL to the reply. Each row is method, path, status and the
        // response content type when it is not null, and trim drops the trailing space of a row
        // without one, as in POST /pets 400. The spec gives 7 rows in all.
        val metadata = studio.json(studio.post("/specifications/endpoints?specification=${q(petstore)}&target=test", "[]"))
        assertEquals("http://127.0.0.1:9000", metadata["baseURL"].asText())
        val rows = metadata["endpoints"].map { "${it["method"].asText()} ${it["path"].asText()} ${it["response"].asText()} ${it["_responseContentType"].takeUnless { type -> type.isNull }?.asText().orEmpty()}".trim() }
        assertTrue("GET /pets 200 application/json" in rows, rows.toString())
        assertTrue("GET /pets/{id} 200 text/plain" in rows, rows.toString())
        assertTrue("POST /pets 400" in rows, rows.toString())
        assertEquals(7, rows.size, rows.toString())
    }

    @Test
    fun `content is loaded and saved with its metadata, and the watcher reports the change`() {
        val notes = studio.file("notes.txt")
        assertEquals("just notes\n", studio.get("/content/load?path=${q(notes)}").body())
        studio.get("/specifications/tree")

        // save returns metadata whose size equals the file's length on disk after the write, and a
        // WATCHER frame naming petstore.yaml must follow.
        val saved = studio.json(studio.post("/content/save", mapOf("path" to petstore, "content" to File(petstore).readText() + "\n# edited\n")))
        assertEquals(File(petstore).length(), saved["metadata"]["size"].asLong(), saved.toString())
        assertTrue(File(petstore).readText().endsWith("# edited\n"))
        studio.awaitFrame(40) { it.id == "WATCHER" && it.data.contains("petstore.yaml") }
        // A path outside the workspace is refused by content load with a status of 400 or above.
        assertTrue(studio.get("/content/load?path=${q(File(studio.dir.parentFile, "x").path)}").statusCode() >= 400)
    }

    @Test
    fun `import saves spec files into the workspace and reports the others as disposed`() {
        // The multipart body is built by hand. Each part is a file field with a filename and CRLF
        // line ends, and the closing --boundary-- ends the body.
        val boundary = "b0undary"
        fun part(name: String, content: String) =
            "--$boundary\r\nContent-Disposition: form-data; name=\"file\"; filename=\"$name\"\r\nContent-Type: application/octet-stream\r\n\r\n$content\r\n"
        val body = part("imported.yaml", File(petstore).readText()) + part("readme.md", "# hi") + "--$boundary--\r\n"
        val response = HttpClient.newHttpClient().send(
            studio.request("/specifications/import").header("Content-Type", "multipart/form-data; boundary=$boundary")
                .POST(HttpRequest.BodyPublishers.ofString(body)).build(), HttpResponse.BodyHandlers.ofString())
        val json = studio.json(response)
        assertEquals(listOf("imported.yaml"), json["imported"].map { it["title"].asText() })
        // readme.md has no spec extension and is reported as disposed, while imported.yaml is
        // copied with the same text as petstore.yaml.
        assertTrue(json["disposed"][0].asText().contains("readme.md (invalid extension)"), json.toString())
        assertEquals(File(petstore).readText(), File(studio.dir, "imported.yaml").readText())

        // The property is set only around building the limited harness, yet its 1KB cap applies to
        // that harness's later import. petstore's text is over the cap, so imported.yaml is
        // disposed with the limit in the message.
        System.setProperty("studio.max.upload.size", "1KB")
        val limited = try { StudioHarness("specs") } finally { System.clearProperty("studio.max.upload.size") }
        limited.use {
            val reply = it.json(HttpClient.newHttpClient().send(
                it.request("/specifications/import").header("Content-Type", "multipart/form-data; boundary=$boundary")
                    .POST(HttpRequest.BodyPublishers.ofString(body)).build(), HttpResponse.BodyHandlers.ofString()))
            assertEquals(0, reply["imported"].size(), reply.toString())
            assertTrue(reply["disposed"][0].asText().contains("imported.yaml (exceeded 1KB)"), reply.toString())
        }
    }

    @Test
    fun `lint reports the issues of a faulty OpenAPI file`() {
        // Each issue has a jsonPath and a message. faulty.yaml yields an undeclared path
        // parameter, an unresolvable $ref and an issue located under GET /orders.
        val issues = studio.json(studio.get("/specifications/lint?path=${q(studio.file("faulty.yaml"))}"))
        val text = issues.joinToString("\n") { "${it["jsonPath"].asText()} ${it["message"].asText()}" }
        assertTrue(text.contains("Path parameter itemId of GET /items/{itemId} is not declared"), text)
        assertTrue(text.contains("#/components/schemas/Missing cannot be resolved"), text)
        assertTrue(issues.any { it["jsonPath"].asText().startsWith("\$.paths['/orders'].get") }, text)
    }

    @Test
    fun `the dictionary of an OpenAPI spec is written beside it and answered as a tree node`() {
        // The dictionary is written beside the spec as <name>_dictionary.yaml and is returned as
        // its tree node, with sample values per schema such as Pet.
        val node = studio.json(studio.post("/specification/dictionary?path=${q(petstore)}", ""))
        assertEquals("petstore_dictionary.yaml", node["title"].asText())
        val dictionary = File(studio.dir, "petstore_dictionary.yaml").readText()
        assertTrue(dictionary.contains("Pet:") && dictionary.contains("name: \"Rex\"") && dictionary.contains("born: \"2024-01-01\""), dictionary)
    }

    @Test
    fun `backward compatibility counts the old scenarios and names the breaking changes`() {
        // The edit adds tag to a required list and cuts the whole /pets/{id} block up to
        // components:. Only the edited content is sent, so the file on disk is compared against it
        // unchanged. Of the 7 old scenarios, 1 passes and 6 fail.
        val edited = File(petstore).readText()
            .replace("      required: [name]\n", "      required: [name, tag]\n")
            .replace(Regex("  /pets/\\{id}:.*?(?=components:)", RegexOption.DOT_MATCHES_ALL), "")
        val response = studio.json(studio.post("/specifications/test-backward-compatibility", mapOf("path" to petstore, "content" to edited)))
        assertEquals(1, response["passed"].asInt(), response.toString())
        assertEquals(6, response["failed"].asInt(), response.toString())
        val messages = response["issues"].map { it["message"].asText() }
        assertTrue(messages.any { it.contains("GET /pets/{id} was removed") }, messages.toString())
        assertTrue(messages.any { it.contains("New required property \"tag\"") }, messages.toString())
        // Every issue points back to the canonical path of petstore.yaml, and the workspace still
        // has only its three .yaml files afterwards.
        assertTrue(response["issues"].all { it["sourceLocations"][0]["filePath"].asText() == File(petstore).canonicalPath }, response.toString())
        assertEquals(listOf("events.yaml", "faulty.yaml", "petstore.yaml"), studio.dir.list()!!.filter { it.endsWith(".yaml") }.sorted())
    }

    @Test
    fun `validate openapi accepts a spec and refuses broken text with the reason`() {
        // Unparsable YAML is refused with 400 and a Could not parse message, and parsable text
        // such as info: {} that is still no valid spec is refused with 400 as well.
        assertEquals(200, studio.post("/validate/openapi", mapOf("path" to petstore, "content" to File(petstore).readText())).statusCode())
        val broken = studio.post("/validate/openapi", mapOf("path" to petstore, "content" to "paths: [unclosed"))
        assertEquals(400, broken.statusCode())
        assertTrue(broken.body().contains("Could not parse"), broken.body())
        assertEquals(400, studio.post("/validate/openapi", mapOf("path" to petstore, "content" to "info: {}")).statusCode())
    }

    @Test
    fun `spec files are told apart by their top-level key, sizes take binary units, and the base check compares whole names`() {
        // validateSpecFile accepts an OpenAPI file and fails on a non-spec text file and on a
        // missing file. parseSizeValue takes binary units in any case, with an optional space: 2KB
        // = 2 × 1024 = 2048 and 5 mb = 5 × 1024 × 1024. Text it cannot read gives null.
        assertTrue(validateSpecFile(File(petstore)) is HasValue)
        assertTrue(validateSpecFile(File(studio.file("notes.txt"))) is HasFailure)
        assertTrue(validateSpecFile(File(studio.file("missing.yaml"))) is HasFailure)
        assertEquals(2048L, parseSizeValue("2KB"))
        assertEquals(5L * 1024 * 1024, parseSizeValue("5 mb"))
        assertEquals(null, parseSizeValue("lots"))
        // sub2 begins with the same letters as sub, so a plain string-prefix test would wrongly
        // accept sub2/x.yaml. ensureWithinBase must compare whole path names and throw
        // IllegalArgumentException there.
        val base = File(studio.dir, "sub")
        File(studio.dir, "sub2").mkdirs()
        assertFailsWith<IllegalArgumentException> { ensureWithinBase(File(studio.dir, "sub2/x.yaml"), base) }
        ensureWithinBase(File(base, "inventory.yaml"), base)
    }

    @Test
    fun `the watcher passes over an overflow, which names no file, and reports the next change`() {
        // 1000 creates in a burst are meant to overflow the watch queue, and the 1 s sleep lets
        // them queue before the poll. pollEvents then returns nothing, since an overflow names no
        // file, and the watch stays active. The next single create is reported by its name.
        val dir = Files.createTempDirectory("burst")
        val watcher = FileWatcher()
        watcher.watch(dir, StandardWatchEventKinds.ENTRY_CREATE)
        repeat(1000) { dir.resolve("f$it.txt").toFile().writeText("x") }
        Thread.sleep(1000)
        assertEquals(emptyList(), watcher.pollEvents(watcher.getWatchedPath()!!))
        assertTrue(watcher.isWatching(dir))
        dir.resolve("next.txt").toFile().writeText("x")
        assertEquals(listOf("next.txt"), watcher.pollEvents(watcher.getWatchedPath()!!).map { it.file.name })
        watcher.close()
    }
}
