// Stands in for the maker's config library: the version 3 ralraro.yaml (systemUnderTest = tests,
// dependencies = mocks, components reachable by "$ref", proxies), read and written with Jackson, turned
// into the runtime RalraroConfig (transform) and built from it (loadFrom, used to upgrade v2).
package io.ralraro.core.config.v3

import com.fasterxml.jackson.annotation.JsonProperty
import com.fasterxml.jackson.annotation.JsonValue
import com.fasterxml.jackson.core.JsonParser
import com.fasterxml.jackson.core.JsonPointer
import com.fasterxml.jackson.core.type.TypeReference
import com.fasterxml.jackson.databind.BeanProperty
import com.fasterxml.jackson.databind.DeserializationContext
import com.fasterxml.jackson.databind.JavaType
import com.fasterxml.jackson.databind.JsonDeserializer
import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.annotation.JsonDeserialize
import com.fasterxml.jackson.databind.deser.ContextualDeserializer
import io.ralraro.core.ProxyConfig
import io.ralraro.core.RalraroConfig
import io.ralraro.core.SpecificationSource
import io.ralraro.core.SpecificationSourceEntry
import io.ralraro.core.config.RalraroConfigVersion
import io.ralraro.core.config.configMapper
import io.ralraro.core.config.v3.components.runOptions.AsyncApiMockConfig
import io.ralraro.core.config.v3.components.runOptions.MockRunOptions
import io.ralraro.core.config.v3.components.runOptions.OpenApiMockConfig
import io.ralraro.core.config.v3.components.runOptions.OpenApiRunOptionsSpecifications
import io.ralraro.core.config.v3.components.runOptions.OpenApiTestConfig
import io.ralraro.core.config.v3.components.runOptions.RunOptionsSpecifications
import io.ralraro.core.config.v3.components.runOptions.TestRunOptions
import io.ralraro.core.config.v3.components.runOptions.WsdlMockConfig
import io.ralraro.core.config.v3.components.runOptions.WsdlTestConfig
import io.ralraro.core.config.v3.components.runOptions.WsdlRunOptionsSpecifications
import io.ralraro.core.config.v3.components.services.CommonServiceConfig
import io.ralraro.core.config.v3.components.services.Definition
import io.ralraro.core.config.v3.components.services.MockServiceConfig
import io.ralraro.core.config.v3.components.services.SpecificationDefinition
import io.ralraro.core.config.v3.components.services.TestServiceConfig
import io.ralraro.core.config.v3.components.settings.MockSettings
import io.ralraro.core.config.v3.components.settings.TestSettings
import io.ralraro.core.config.v3.components.sources.SourceV3
import io.ralraro.core.pattern.ContractException
import java.io.File
import java.net.URI
import java.nio.file.Path

data class RalraroConfigV3(
    val version: RalraroConfigVersion = RalraroConfigVersion.VERSION_3,
    val components: Components? = null,
    val systemUnderTest: TestServiceConfig? = null,
    val dependencies: MockServiceConfig? = null,
    val proxies: List<Proxy>? = null,
) {
    fun transform(configFile: File? = null): RalraroConfig {
        val file = (configFile ?: File("ralraro.yaml")).absoluteFile
        val resolver = RalraroConfigV3Resolver(components ?: Components(), file.toPath())
        val sources = mutableListOf<SpecificationSource>()
        var testFilter: String? = null
        systemUnderTest?.service?.let { ref ->
            val service = ref.resolveElseThrowWithType(resolver, testServiceType, "CommonServiceConfig<TestRunOptions, TestSettings>")
            val options = service.runOptions?.resolveElseThrowWithType(resolver, configMapper.constructType(TestRunOptions::class.java), "TestRunOptions")
            val settings = service.settings?.resolveElseThrowWithType(resolver, configMapper.constructType(TestSettings::class.java), "TestSettings")
            testFilter = options?.openapi?.filter
            service.definitions.forEach { d ->
                sources += source(d, file, resolver, test = true) { spec, path ->
                    val address = (if (path.endsWith(".wsdl", true)) options?.wsdl else options?.openapi)?.addressOf(spec.specificationId)
                    val baseUrl = address?.let { urlOf(it.baseUrl, it.host, it.port) }
                    SpecificationSourceEntry(File(""), path, baseUrl, resiliencyTestSuite = settings?.resiliencyTests)
                }
            }
        }
        dependencies?.services?.forEach { value ->
            val service = value.service.resolveElseThrowWithType(resolver, mockServiceType, "CommonServiceConfig<MockRunOptions, MockSettings>")
            val options = service.runOptions?.resolveElseThrowWithType(resolver, configMapper.constructType(MockRunOptions::class.java), "MockRunOptions")
            val settings = service.settings?.resolveElseThrowWithType(resolver, configMapper.constructType(MockSettings::class.java), "MockSettings")
            val configDir = file.parentFile
            service.definitions.forEach { d ->
                sources += source(d, file, resolver, test = false) { spec, path ->
                    val async = options?.asyncapi?.specs?.firstOrNull { it.spec.id == spec.specificationId }?.spec?.config
                    val address = (if (path.endsWith(".wsdl", true)) options?.wsdl else options?.openapi)?.addressOf(spec.specificationId)
                    val (bu, host, port) = Triple(address?.baseUrl, address?.host, address?.port)
                    SpecificationSourceEntry(File(""), path, bu, port ?: bu?.let(::portOf) ?: async?.get("port")?.toString()?.toIntOrNull(), host = host,
                        specType = async?.let { "asyncapi" }, config = async,
                        examples = settings?.examples?.map { File(it).let { f -> if (f.isAbsolute) f else File(configDir, it) }.path },
                        dictionary = settings?.dictionary?.let { File(it).let { f -> if (f.isAbsolute) f else File(configDir, it) }.path })
                }
            }
        }
        return RalraroConfig(
            version = version,
            specificationSources = sources,
            testFilter = testFilter,
            proxyConfig = proxies?.firstOrNull()?.proxy?.let {
                ProxyConfig(host = it.baseURL?.let { u -> runCatching { URI(u).host }.getOrNull() }, port = it.baseURL?.let(::portOf),
                    baseUrl = it.baseURL, targetUrl = it.targetURL, timeoutInMilliseconds = it.timeoutInMilliseconds,
                    adapters = it.adapters?.resolveElseThrow(resolver), consumes = it.consumes, https = it.https?.resolveElseThrow(resolver),
                    outputDirectory = it.outputDirectory)
            },
            configFile = configFile,
        )
    }

    private fun source(d: Definition, file: File, resolver: RefOrValueResolver, test: Boolean,
                       entry: (SpecificationDefinition, String) -> SpecificationSourceEntry): SpecificationSource {
        val src = d.definition.source.resolveElseThrow(resolver)
        val directory = src.git?.directory ?: src.fileSystem?.directory ?: "."
        val root = SpecificationSource.specRoot(file.parentFile, directory, src.git?.url)
        val entries = d.definition.specs.map { spec -> entry(spec, spec.specificationPath).copy(specFile = File(root, spec.specificationPath)) }
        return SpecificationSource(directory, src.git?.url, src.git?.branch, if (test) entries else emptyList(), if (test) emptyList() else entries)
    }

    companion object {
        internal val testServiceType: JavaType = configMapper.typeFactory.constructParametricType(CommonServiceConfig::class.java, TestRunOptions::class.java, TestSettings::class.java)
        internal val mockServiceType: JavaType = configMapper.typeFactory.constructParametricType(CommonServiceConfig::class.java, MockRunOptions::class.java, MockSettings::class.java)

        private fun portOf(url: String): Int? = runCatching { URI(url).port }.getOrNull()?.takeIf { it > 0 }
        private fun urlOf(baseUrl: String?, host: String?, port: Int?): String? =
            baseUrl ?: if (host != null || port != null) "http://${host ?: "localhost"}${port?.let { ":$it" }.orEmpty()}" else null

        /** Ids are the camel-cased file name plus "Spec", with a number when taken. */
        private fun idFor(path: String, taken: MutableSet<String>): String {
            val words = File(path).nameWithoutExtension.split(Regex("[^A-Za-z0-9]+")).filter { it.isNotBlank() }
            val base = words.joinToString("") { it.lowercase().replaceFirstChar(Char::uppercase) }.replaceFirstChar { it.lowercase() }
                .ifBlank { "spec" }.let { if (it.first().isLetter()) it else "spec$it" } + "Spec"
            return (sequenceOf(base) + generateSequence(2) { it + 1 }.map { "$base$it" }).first { taken.add(it) }
        }

        private fun sourceOf(s: SpecificationSource) = if (s.gitUrl != null)
            SourceV3.create(git = SourceV3.Git(s.gitUrl, s.gitBranch, s.directory.takeIf { it != "." })) else SourceV3.create(SourceV3.FileSystem(s.directory))

        private fun definitions(sources: List<SpecificationSource>, pick: (SpecificationSource) -> List<SpecificationSourceEntry>, ids: Map<SpecificationSourceEntry, String>) =
            sources.filter { pick(it).isNotEmpty() }.map { s ->
                Definition(Definition.Value(RefOrValue.Value(sourceOf(s)), pick(s).map {
                    SpecificationDefinition.ObjectValue(SpecificationDefinition.Specification(ids.getValue(it), it.specPathInConfig))
                }))
            }

        fun loadFrom(config: RalraroConfig): RalraroConfigV3 {
            val taken = mutableSetOf<String>()
            val tests = config.specificationSources.flatMap { it.test }
            val mocks = config.specificationSources.flatMap { it.mock }
            val ids = (tests + mocks).associateWith { idFor(it.specPathInConfig, taken) }
            fun isWsdl(e: SpecificationSourceEntry) = e.specPathInConfig.endsWith(".wsdl", true)

            val testUrls = tests.filter { it.baseUrl != null }.partition(::isWsdl)
            val testOptions = TestRunOptions(
                openapi = OpenApiTestConfig(filter = config.testFilter, specs = testUrls.second.map { OpenApiRunOptionsSpecifications(OpenApiRunOptionsSpecifications.Value(ids.getValue(it), it.baseUrl)) }.ifEmpty { null })
                    .takeIf { it.filter != null || it.specs != null },
                wsdl = testUrls.first.map { WsdlRunOptionsSpecifications(WsdlRunOptionsSpecifications.Value(ids.getValue(it), it.baseUrl)) }.ifEmpty { null }?.let { WsdlTestConfig(specs = it) },
            )
            val systemUnderTest = tests.takeIf { it.isNotEmpty() }?.let {
                TestServiceConfig(RefOrValue.Value(CommonServiceConfig(
                    definitions(config.specificationSources, SpecificationSource::test, ids),
                    testOptions.takeIf { o -> o.openapi != null || o.wsdl != null }?.let { o -> RefOrValue.Value(o) },
                    tests.firstNotNullOfOrNull { e -> e.resiliencyTestSuite }?.let { r -> RefOrValue.Value(TestSettings(r)) },
                )))
            }

            val async = mocks.filter { it.config != null }
            val (wsdlMocks, openApiMocks) = mocks.filter { it.config == null && (it.port != null || it.baseUrl != null) }.partition(::isWsdl)
            fun item(e: SpecificationSourceEntry) = OpenApiRunOptionsSpecifications(OpenApiRunOptionsSpecifications.Value(ids.getValue(e),
                e.baseUrl.takeIf { e.port == null }, e.host ?: e.port?.let { "0.0.0.0" }, e.port))
            fun wsdlItem(e: SpecificationSourceEntry) = item(e).spec.let { WsdlRunOptionsSpecifications(WsdlRunOptionsSpecifications.Value(it.id, it.baseUrl, it.host, it.port)) }
            val mockOptions = MockRunOptions(
                openapi = openApiMocks.map(::item).ifEmpty { null }?.let { OpenApiMockConfig(specs = it) },
                wsdl = wsdlMocks.map(::wsdlItem).ifEmpty { null }?.let { WsdlMockConfig(specs = it) },
                asyncapi = async.map { RunOptionsSpecifications(RunOptionsSpecifications.Value(ids.getValue(it), it.config.orEmpty())) }.ifEmpty { null }?.let { AsyncApiMockConfig(specs = it) },
            )
            val dependencies = mocks.takeIf { it.isNotEmpty() }?.let {
                MockServiceConfig(listOf(MockServiceConfig.Value(RefOrValue.Value(CommonServiceConfig(
                    definitions(config.specificationSources, SpecificationSource::mock, ids),
                    mockOptions.takeIf { o -> o.openapi != null || o.wsdl != null || o.asyncapi != null }?.let { o -> RefOrValue.Value(o) },
                )))))
            }

            val proxies = config.proxyConfig?.let { p ->
                listOf(Proxy(ProxyConfigV3(p.targetUrl, p.baseUrl ?: p.port?.let { "http://${p.host ?: "0.0.0.0"}:$it" }, p.timeoutInMilliseconds,
                    p.adapters?.let { RefOrValue.Value(it) }, p.consumes, p.https?.let { RefOrValue.Value(it) }, p.outputDirectory)))
            }
            return RalraroConfigV3(RalraroConfigVersion.VERSION_3, null, systemUnderTest, dependencies, proxies)
        }
    }
}

/** Named parts that "$ref": "#/components/<kind>/<name>" points at. */
data class Components(
    val sources: Map<String, JsonNode>? = null,
    val services: Map<String, JsonNode>? = null,
    val runOptions: Map<String, JsonNode>? = null,
    val settings: Map<String, JsonNode>? = null,
)

data class Proxy(val proxy: ProxyConfigV3)

data class ProxyConfigV3(
    val targetURL: String? = null,
    val baseURL: String? = null,
    val timeoutInMilliseconds: Long? = null,
    val adapters: RefOrValue<Any>? = null,
    val consumes: List<String>? = null,
    val https: RefOrValue<Any>? = null,
    val outputDirectory: List<String>? = null,
)

/** A value written inline, or a {"$ref": ...} to a component. */
@JsonDeserialize(using = RefOrValueDeserializer::class)
sealed interface RefOrValue<out T> {
    data class Value<T>(@get:JsonValue val value: T) : RefOrValue<T>
    data class Reference(@get:JsonProperty("\$ref") val ref: String) : RefOrValue<Nothing>
}

class RefOrValueDeserializer(private val inner: JavaType? = null) : JsonDeserializer<RefOrValue<*>>(), ContextualDeserializer {
    override fun createContextual(ctxt: DeserializationContext, property: BeanProperty?): JsonDeserializer<*> {
        val type = property?.type ?: ctxt.contextualType
        return RefOrValueDeserializer(type?.containedTypeOrUnknown(0))
    }

    override fun deserialize(p: JsonParser, ctxt: DeserializationContext): RefOrValue<*> {
        val node: JsonNode = p.codec.readTree(p)
        val ref = node.get("\$ref")
        if (node.isObject && ref != null && ref.isTextual) return RefOrValue.Reference(ref.asText())
        return RefOrValue.Value(ctxt.readTreeAsValue<Any>(node, inner ?: ctxt.constructType(Any::class.java)))
    }
}

interface RefOrValueResolver {
    fun resolveRef(ref: String): Any
}

/** Resolves "#/components/..." in this config, and "other.yaml#/..." in a file beside it. */
class RalraroConfigV3Resolver(components: Map<*, *>, private val configPath: Path) : RefOrValueResolver {
    constructor(components: Components, configPath: Path) : this(configMapper.convertValue(components, Map::class.java), configPath)

    private val root: JsonNode = configMapper.createObjectNode().set("components", configMapper.valueToTree(components))

    override fun resolveRef(ref: String): Any {
        val filePart = ref.substringBefore('#', "")
        val document = if (filePart.isBlank()) root
        else configMapper.readTree((configPath.toAbsolutePath().parent?.resolve(filePart) ?: Path.of(filePart)).toFile())
        val pointer = ref.substringAfter('#', "").ifBlank { return document }
        return document.at(JsonPointer.compile(pointer)).takeUnless { it.isMissingNode }
            ?: throw ContractException("Could not resolve \$ref $ref in ${configPath.fileName}")
    }
}

@Suppress("UNCHECKED_CAST")
fun <T> RefOrValue<T>.resolveElseThrowWithType(resolver: RefOrValueResolver, type: JavaType, typeName: String): T {
    val raw = when (this) {
        is RefOrValue.Value -> value
        is RefOrValue.Reference -> resolver.resolveRef(ref)
    }
    if (raw != null && type.rawClass.isInstance(raw) && raw !is JsonNode && raw !is Map<*, *>) return raw as T
    return runCatching { configMapper.convertValue<T>(raw, type) }
        .getOrElse { throw ContractException("Could not resolve ${(this as? RefOrValue.Reference)?.ref ?: "value"} as $typeName: ${it.message}") }
}

inline fun <reified T> RefOrValue<T>.resolveElseThrow(resolver: RefOrValueResolver): T =
    resolveElseThrowWithType(resolver, configMapper.constructType(object : TypeReference<T>() {}), T::class.java.simpleName)
