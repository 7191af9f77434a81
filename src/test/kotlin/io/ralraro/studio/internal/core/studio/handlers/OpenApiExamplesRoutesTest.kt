/*
 * Tests the /openapi/examples routes against store.yaml and its store_examples folder: listing,
 * generating, validating, updating, fixing, partializing, importing into the spec, and deleting.
 * Example files are written straight to disk by example(). The routes are then called through
 * post(), which adds specFile to every body. Results are checked both in the JSON replies and in
 * the files left on disk. Two JSON strings are shared fixtures: right is a valid GET /items/{id}
 * 200 example, and wrong breaks the body of both the request and the response of POST /items 201.
 */
package io.ralraro.studio.internal.core.studio.handlers

import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.dataformat.yaml.YAMLFactory
import io.ralraro.studio.internal.core.studio.StudioHarness
import java.io.File
import java.net.URLEncoder
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue

class OpenApiExamplesRoutesTest {
    private val studio = StudioHarness("openapi-examples")
    private val spec = studio.file("store.yaml")
    private val examplesDir = File(studio.dir, "store_examples")

    @AfterTest
    fun close() = studio.close()

    /**
     * Query values are URL-encoded so that file paths with separators or spaces survive the query
     * string.
     */
    private fun q(s: String) = URLEncoder.encode(s, Charsets.UTF_8)
    private fun list() = studio.json(studio.get("/openapi/examples?specFile=${q(spec)}"))
    /**
     * The spec entry comes first in the map sum, so a specFile key in body would replace it.
     */
    private fun post(route: String, body: Map<String, Any?>) = studio.post("/openapi/examples/$route", mapOf("specFile" to spec) + body)
    /**
     * Returns only the examples array of the reply; each entry carries exampleFilePath and
     * created.
     */
    private fun generate(method: String, path: String, status: Int, bulk: Boolean = false): JsonNode =
        studio.json(post("generate", mapOf("method" to method, "path" to path, "responseStatusCode" to status, "bulkMode" to bulk)))["examples"]
    private fun validate(file: String) = studio.json(post("validate", mapOf("exampleFile" to file)))
    /**
     * Creates store_examples if needed, writes the JSON, and returns the canonical path, which is
     * the form the routes report back (delete compares it with deletedFiles).
     */
    private fun example(name: String, json: String) = File(examplesDir.apply { mkdirs() }, name).apply { writeText(json) }.canonicalPath

    /**
     * According to the validate test, wrong yields errors at $.http-request.body.name and
     * $.http-response.body.id, while its request price 3 is valid and is kept by fix.
     */
    private val wrong = """{"http-request": {"method": "POST", "path": "/items", "headers": {"Content-Type": "application/json"}, "body": {"name": "x", "price": 3}},
        "http-response": {"status": 201, "headers": {"Content-Type": "application/json"}, "body": {"id": "seven", "name": "Nut", "price": 1}}}"""
    /**
     * Other tests derive variants of right by plain text replacement, so the exact spacing of
     * "id": 7 and , "price": 1.5 matters.
     */
    private val right = """{"http-request": {"method": "GET", "path": "/items/7"},
        "http-response": {"status": 200, "body": {"id": 7, "name": "Nut", "price": 1.5, "tag": "tool"}}}"""

    @Test
    fun `the list has a row per operation, status and content type, then one per example with its validity`() {
        // Before any example exists there is one row per operation and status in spec order, and
        // the list counts as in sync.
        val before = list()
        assertEquals(listOf("GET /items 200", "POST /items 201", "POST /items 400", "GET /items/{id} 200"),
            before["rows"].map { "${it["method"].asText()} ${it["path"].asText()} ${it["responseStatusCode"].asText()}" })
        assertTrue(before["isInSync"].asBoolean())

        example("good.json", right)
        example("bad.json", right.replace("\"id\": 7", "\"id\": \"seven\""))
        // With two examples, GET /items/{id} gets a main row followed by one row per example.
        // pathSpan 3 covers the main row plus both example rows, and each example row carries its
        // own validity.
        val rows = list()["rows"].filter { it["path"].asText() == "/items/{id}" }
        assertEquals(listOf(true, false, false), rows.map { it["isMainRow"].asBoolean() })
        assertEquals(3, rows[0]["pathSpan"].asInt())
        assertEquals(mapOf("bad" to false, "good" to true), rows.drop(1).associate { it["exampleName"].asText() to it["isValid"].asBoolean() })
        // The invalid id is reported as a JSON path into the example document.
        assertEquals("$.http-response.body.id", rows.first { it["exampleName"].asText() == "bad" }["errorList"][0]["jsonPath"].asText())
    }

    @Test
    fun `generate writes an example for one response or for every response in bulk, and reuses a valid one`() {
        // A single generate creates a file directly in store_examples. Its content is read back
        // through the content route and validates with no errors.
        val one = generate("GET", "/items/{id}", 200)
        assertTrue(one[0]["created"].asBoolean())
        val file = one[0]["exampleFilePath"].asText()
        assertTrue(File(file).parentFile.canonicalPath == examplesDir.canonicalPath)
        val content = studio.json(studio.get("/openapi/examples/content?specFile=${q(spec)}&filePath=${q(file)}"))["content"].asText()
        assertEquals("GET", studio.mapper.readTree(content)["http-request"]["method"].asText())
        assertTrue(validate(file)["errorList"].isEmpty)

        // In bulk mode an example is written for each response of POST /items, here 201 and 400,
        // so two are created.
        assertEquals(listOf(true, true), generate("POST", "/items", 201, bulk = true).map { it["created"].asBoolean() })
        // Generating again where a valid example already exists returns the same path with created
        // false, so the folder holds 1 + 2 = 3 files.
        val again = generate("GET", "/items/{id}", 200)
        assertEquals(file to false, again[0]["exampleFilePath"].asText() to again[0]["created"].asBoolean())
        assertEquals(3, examplesDir.listFiles()!!.size)
        // Generated files that are not yet in the spec make isInSync false; the import test shows
        // it returning to true.
        assertFalse(list()["isInSync"].asBoolean())
    }

    @Test
    fun `validate gives JSON paths for a wrong example and nothing for a right one`() {
        // errorList holds one entry per failing JSON path and errorMessage is text naming them; a
        // valid example gives an empty list and a null message.
        val bad = validate(example("wrong.json", wrong))
        assertEquals(setOf("$.http-request.body.name", "$.http-response.body.id"), bad["errorList"].map { it["jsonPath"].asText() }.toSet())
        assertTrue(bad["errorMessage"].asText().contains("http-response.body.id"))
        val good = validate(example("right.json", right))
        assertTrue(good["errorList"].isEmpty && good["errorMessage"].isNull, good.toString())
    }

    @Test
    fun `update writes the content as given`() {
        val file = example("right.json", right)
        // update accepts even the invalid fixture and writes it exactly as sent.
        assertEquals("success", studio.json(post("update", mapOf("exampleFile" to file, "exampleContent" to wrong)))["status"].asText())
        assertEquals(wrong, File(file).readText())
    }

    @Test
    fun `fix rewrites a wrong example so that it conforms, keeping its valid values`() {
        val file = example("wrong.json", wrong)
        // fix needs the operation (method, path and status) as well as the file. Afterwards the
        // file validates, and the valid request price 3 survives the rewrite.
        val fixed = studio.json(post("fix", mapOf("method" to "POST", "path" to "/items", "responseStatusCode" to 201, "exampleFile" to file)))
        assertTrue(fixed["errorMessage"].isNull, fixed.toString())
        assertTrue(validate(file)["errorList"].isEmpty)
        assertEquals(3, studio.mapper.readTree(File(file))["http-request"]["body"]["price"].asInt())
    }

    @Test
    fun `partialize wraps an example as a partial one, checked only on the keys it gives`() {
        // Dropping price leaves exactly one error. After partialize, the original document sits
        // under a partial key and the missing key is no longer reported.
        val file = example("right.json", right.replace(", \"price\": 1.5", ""))
        assertEquals(1, validate(file)["errorList"].size())
        assertEquals("success", studio.json(post("partialize", mapOf("exampleFile" to file)))["status"].asText())
        assertEquals("/items/7", studio.mapper.readTree(File(file))["partial"]["http-request"]["path"].asText())
        assertTrue(validate(file)["errorList"].isEmpty)
    }

    @Test
    fun `import puts the valid examples into the spec`() {
        example("nut.json", right)
        example("wrong.json", wrong)
        // import writes into the spec file itself and returns its path. Only the valid example
        // goes in, named nut after its file, and its value is the path parameter 7 taken from
        // /items/7.
        assertEquals(spec, studio.json(post("import", emptyMap()))["updatedFile"].asText())
        val text = File(spec).readText()
        assertTrue(text.contains("nut:") && !text.contains("wrong:"), text)
        val imported = ObjectMapper(YAMLFactory()).readTree(text)
        assertEquals("7", imported["paths"]["/items/{id}"]["get"]["parameters"][0]["examples"]["nut"]["value"].asText())
        assertTrue(list()["isInSync"].asBoolean())
    }

    @Test
    fun `delete removes the example files and reports the ones it refused`() {
        val file = example("right.json", right)
        val outside = studio.file("events.json")
        val missing = File(examplesDir, "gone.json").path
        // The call covers three inputs: a file inside the examples folder (deleted), a file
        // outside it (refused and left in place), and a path that does not exist (refused).
        // failedFiles is an object keyed by path.
        val result = studio.json(post("delete", mapOf("exampleFiles" to listOf(file, outside, missing))))
        assertEquals(listOf(file), result["deletedFiles"].map { it.asText() })
        assertEquals(setOf(outside, missing), result["failedFiles"].fieldNames().asSequence().toSet())
        assertFalse(File(file).exists())
        assertTrue(File(outside).exists())
    }

    @Test
    fun `a spec that is not OpenAPI, or an example outside the spec's example folders, is refused`() {
        // events.json is not an OpenAPI spec, so listing refuses it. Because it lies outside
        // store_examples, content and validate refuse it as an example too.
        assertEquals(400, studio.get("/openapi/examples?specFile=${q(studio.file("events.json"))}").statusCode())
        assertEquals(400, studio.get("/openapi/examples/content?specFile=${q(spec)}&filePath=${q(studio.file("events.json"))}").statusCode())
        assertEquals(400, post("validate", mapOf("exampleFile" to studio.file("events.json"))).statusCode())
    }
}
