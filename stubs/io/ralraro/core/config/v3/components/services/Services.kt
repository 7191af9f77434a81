// Stands in for the maker's config library: the v3 services (the system under test and the mocked
// dependencies), each a list of definitions (a source plus spec paths) with run options and settings.
package io.ralraro.core.config.v3.components.services

import com.fasterxml.jackson.annotation.JsonIgnore
import com.fasterxml.jackson.annotation.JsonValue
import com.fasterxml.jackson.core.JsonParser
import com.fasterxml.jackson.databind.DeserializationContext
import com.fasterxml.jackson.databind.JsonDeserializer
import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.annotation.JsonDeserialize
import io.ralraro.core.config.v3.RefOrValue
import io.ralraro.core.config.v3.components.runOptions.MockRunOptions
import io.ralraro.core.config.v3.components.runOptions.ServiceRunOptions
import io.ralraro.core.config.v3.components.runOptions.TestRunOptions
import io.ralraro.core.config.v3.components.settings.MockSettings
import io.ralraro.core.config.v3.components.settings.TestSettings
import io.ralraro.core.config.v3.components.sources.SourceV3
import java.io.File

data class TestServiceConfig(val service: RefOrValue<CommonServiceConfig<TestRunOptions, TestSettings>>)

data class MockServiceConfig(val services: List<Value>) {
    data class Value(val service: RefOrValue<CommonServiceConfig<MockRunOptions, MockSettings>>)
}

data class CommonServiceConfig<R : ServiceRunOptions<S>, S>(val definitions: List<Definition>, val runOptions: RefOrValue<R>? = null, val settings: RefOrValue<S>? = null)

data class Definition(val definition: Value) {
    data class Value(val source: RefOrValue<SourceV3>, val specs: List<SpecificationDefinition>)
}

/** A spec of a definition: a plain path, or {spec: {id, path}}. */
@JsonDeserialize(using = SpecificationDefinitionDeserializer::class)
sealed interface SpecificationDefinition {
    @get:JsonIgnore val specificationId: String?
    @get:JsonIgnore val specificationPath: String

    /** True when the path is absolute and names [file]; relative paths are matched by the caller. */
    fun matchesFile(source: SourceV3, file: File): Boolean =
        File(specificationPath).let { it.isAbsolute && it.canonicalPath == file.canonicalPath }

    data class StringValue(@get:JsonValue val path: String) : SpecificationDefinition {
        @get:JsonIgnore override val specificationId: String? get() = null
        @get:JsonIgnore override val specificationPath: String get() = path
    }

    data class ObjectValue(val spec: Specification) : SpecificationDefinition {
        @get:JsonIgnore override val specificationId: String get() = spec.id
        @get:JsonIgnore override val specificationPath: String get() = spec.path
    }

    data class Specification(val id: String, val path: String)
}

class SpecificationDefinitionDeserializer : JsonDeserializer<SpecificationDefinition>() {
    override fun deserialize(p: JsonParser, ctxt: DeserializationContext): SpecificationDefinition {
        val node: JsonNode = p.codec.readTree(p)
        val spec = node["spec"] ?: return SpecificationDefinition.StringValue(node.asText())
        return SpecificationDefinition.ObjectValue(SpecificationDefinition.Specification(spec["id"]?.asText().orEmpty(), spec["path"]?.asText().orEmpty()))
    }
}
