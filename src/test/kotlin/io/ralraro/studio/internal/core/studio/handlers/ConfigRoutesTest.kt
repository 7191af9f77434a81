/*
 * Checks loading, exporting and form-saving of the ralraro config through the /config routes. Each
 * test opens a harness over a fixture with a v2 config, a v3 config or none, and keeps it in a
 * field so the shared cleanup can close it. Load answers provides entries with base URLs, consumes
 * entries with ports, the config's version, the latest version and the config path. Export writes
 * back in the existing version unless upgradeToLatest is set, and a new file gets v3. The last
 * test edits the file on disk and waits for a watcher frame.
 */
package io.ralraro.studio.internal.core.studio.handlers

import com.fasterxml.jackson.dataformat.yaml.YAMLMapper
import io.ralraro.studio.internal.core.studio.StudioHarness
import java.io.File
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

/** The /config routes over a specs dir with a v2, a v3 or no ralraro.yaml (test resources config/). */
class ConfigRoutesTest {
    /**
     * Null until a test opens a harness. A test that never opens one leaves cleanup with nothing
     * to do.
     */
    private var harness: StudioHarness? = null

    private fun studio(folder: String) = StudioHarness("config/$folder").also { harness = it }

    @AfterTest
    fun close() { harness?.close() }

    /**
     * Fails right away with the response body if load does not answer 200, before the JSON is
     * parsed.
     */
    private fun StudioHarness.load() = json(get("/config/load").also { assertEquals(200, it.statusCode(), it.body()) })

    private fun StudioHarness.export(body: Map<String, Any>) =
        json(post("/config/export", body).also { assertEquals(200, it.statusCode(), it.body()) })

    @Test
    fun `config load lists a v2 config's tests with base URL and mocks with port`() {
        val studio = studio("v2")
        val config = studio.load()
        assertEquals(studio.file("specs/orders.yaml"), config["provides"][0]["specification"].asText())
        assertEquals("http://localhost:8080", config["provides"][0]["baseUrl"].asText())
        assertEquals(studio.file("specs/payments.yaml"), config["consumes"][0]["specification"].asText())
        assertEquals(9000, config["consumes"][0]["port"].asInt())
        // A v2 config reports version 2, latest version 3, and its path relative to the specs dir.
        assertEquals(listOf(2, 3, "ralraro.yaml"), listOf(config["configVersion"].asInt(), config["latestConfigVersion"].asInt(), config["configPath"].asText()))
    }

    @Test
    fun `config load reads a v3 config through its component references`() {
        val config = studio("v3").load()
        assertEquals("http://localhost:8080", config["provides"][0]["baseUrl"].asText())
        assertEquals("all", config["provides"][0]["resiliencyTests"].asText())
        assertEquals(9000, config["consumes"][0]["port"].asInt())
        assertEquals(3, config["configVersion"].asInt())
    }

    @Test
    fun `config load without a config answers an empty config`() {
        val config = studio("none").load()
        // path() returns a missing node instead of null, so absent fields read as empty and the
        // version reads as 0.
        assertTrue(config.path("provides").isEmpty && config.path("consumes").isEmpty && config.path("configVersion").asInt() == 0, config.toString())
    }

    @Test
    fun `export keeps a v2 config v2 and its template tokens`() {
        val studio = studio("v2")
        // Spec paths are posted relative to the specs dir.
        val answer = studio.export(mapOf(
            "provides" to listOf(mapOf("specification" to "specs/orders.yaml", "baseUrl" to "http://example:8080")),
            "consumes" to listOf(mapOf("specification" to "specs/orders.yaml", "port" to 9100))))
        assertEquals(listOf(2, "ralraro.yaml"), listOf(answer["version"].asInt(), answer["relativePath"].asText()))
        val text = File(studio.dir, "ralraro.yaml").readText()
        // Export keeps the ORDERS_HOST template token and puts the posted host, example, in as its
        // default.
        assertTrue(text.contains("version: 2") && text.contains("http://\${ORDERS_HOST:example}:8080"), text)
        val ports = studio.load()["consumes"].associate { File(it["specification"].asText()).name to it["port"].asInt() }
        // The existing payments mock stays, and orders is added with the posted port 9100.
        assertEquals(mapOf("payments.yaml" to 9000, "orders.yaml" to 9100), ports)
    }

    @Test
    fun `export with upgradeToLatest turns a v2 config into v3 with the same specs`() {
        val studio = studio("v2")
        // An empty provides list combined with the upgrade still keeps the existing provides
        // entry, as the load below shows.
        val answer = studio.export(mapOf("provides" to emptyList<Any>(), "upgradeToLatest" to true))
        assertEquals(3, answer["version"].asInt())
        val text = File(studio.dir, "ralraro.yaml").readText()
        // The v3 file uses systemUnderTest in place of the v2 contracts key.
        assertTrue(text.contains("systemUnderTest") && !text.contains("contracts"), text)
        val config = studio.load()
        assertEquals("http://localhost:8080", config["provides"][0]["baseUrl"].asText())
        assertEquals(9000, config["consumes"][0]["port"].asInt())
    }

    @Test
    fun `export keeps a v3 config v3 and adds the spec to the existing service`() {
        val studio = studio("v3")
        val answer = studio.export(mapOf("consumes" to listOf(mapOf("specification" to "specs/orders.yaml", "port" to 9100))))
        assertEquals(3, answer["version"].asInt())
        val config = studio.load()
        assertEquals(mapOf("payments.yaml" to 9000, "orders.yaml" to 9100), config["consumes"].associate { File(it["specification"].asText()).name to it["port"].asInt() })
        assertEquals("all", config["provides"][0]["resiliencyTests"].asText())
    }

    @Test
    fun `export without a config writes a new v3 file`() {
        val studio = studio("none")
        val answer = studio.export(mapOf("provides" to listOf(mapOf("specification" to "specs/orders.yaml", "baseUrl" to "http://localhost:7000"))))
        assertEquals(listOf(3, "ralraro.yaml"), listOf(answer["version"].asInt(), answer["relativePath"].asText()))
        // A new v3 file names its component after the spec: orders.yaml becomes ordersSpec.
        assertTrue(File(studio.dir, "ralraro.yaml").readText().contains("id: ordersSpec"))
        assertEquals("http://localhost:7000", studio.load()["provides"][0]["baseUrl"].asText())
    }

    @Test
    fun `form save writes the posted config as JSON into a ralraro json, else as YAML into ralraro yaml`() {
        val studio = studio("none")
        // An existing ralraro.json decides the format. Once it is deleted, the save falls back to
        // YAML.
        val jsonFile = File(studio.dir, "ralraro.json").apply { writeText("{}") }
        val json = studio.json(studio.post("/config/form/save", mapOf("config" to mapOf("version" to 3))))
        assertEquals(listOf("json", "ralraro.json"), listOf(json["format"].asText(), json["location"].asText()))
        assertEquals(3, studio.mapper.readTree(jsonFile)["version"].asInt())

        jsonFile.delete()
        val yaml = studio.json(studio.post("/config/form/save", mapOf("config" to mapOf("version" to 2, "contracts" to listOf(mapOf("filesystem" to mapOf("directory" to ".")))))))
        assertEquals(listOf("yaml", "ralraro.yaml"), listOf(yaml["format"].asText(), yaml["location"].asText()))
        val written = YAMLMapper().readTree(File(studio.dir, "ralraro.yaml"))
        assertEquals(listOf(2, "."), listOf(written["version"].asInt(), written["contracts"][0]["filesystem"]["directory"].asText()))
    }

    @Test
    fun `editing ralraro yaml on disk emits a CONFIG_WATCHER event naming the affected spec`() {
        val studio = studio("v2")
        val config = File(studio.dir, "ralraro.yaml")
        // Pauses before editing, so the change is made after the harness has been up for a while.
        Thread.sleep(1000)
        // Cutting everything from the consumes key onward drops the payments mock, so the event
        // names payments.yaml.
        config.writeText(config.readText().substringBefore("    consumes:"))
        studio.awaitFrame { it.id == "CONFIG_WATCHER" && it.data == studio.file("specs/payments.yaml") }
    }
}
