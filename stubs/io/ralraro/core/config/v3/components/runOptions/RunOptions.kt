// Stands in for the maker's config library: the v3 run options (where tests point, where mocks listen),
// at the top of a service or per spec id.
package io.ralraro.core.config.v3.components.runOptions

import io.ralraro.core.config.v3.components.settings.MockSettings
import io.ralraro.core.config.v3.components.settings.TestSettings

/** Address fields shared by the OpenAPI and WSDL run options and their per-spec entries. */
interface UrlOptions {
    val baseUrl: String?
    val host: String?
    val port: Int?
}

interface UrlRunOptions : UrlOptions {
    fun items(): List<Pair<String, UrlOptions>>

    /** The entry of this spec id, else the top-level address. */
    fun addressOf(id: String?): UrlOptions =
        items().firstOrNull { it.first == id }?.second?.takeIf { it.baseUrl != null || it.host != null || it.port != null } ?: this
}

/** Binds a service's run options to its settings type, so CommonServiceConfig(runOptions = ...) infers both. */
interface ServiceRunOptions<S>

data class TestRunOptions(val openapi: OpenApiTestConfig? = null, val wsdl: WsdlTestConfig? = null) : ServiceRunOptions<TestSettings>

data class MockRunOptions(val openapi: OpenApiMockConfig? = null, val wsdl: WsdlMockConfig? = null, val asyncapi: AsyncApiMockConfig? = null) : ServiceRunOptions<MockSettings>

data class OpenApiTestConfig(override val baseUrl: String? = null, override val host: String? = null, override val port: Int? = null,
                             val filter: String? = null, val specs: List<OpenApiRunOptionsSpecifications>? = null) : UrlRunOptions {
    override fun items() = specs.orEmpty().map { it.spec.id to it.spec }
}

data class OpenApiMockConfig(override val baseUrl: String? = null, override val host: String? = null, override val port: Int? = null,
                             val specs: List<OpenApiRunOptionsSpecifications>? = null) : UrlRunOptions {
    override fun items() = specs.orEmpty().map { it.spec.id to it.spec }
}

data class OpenApiRunOptionsSpecifications(val spec: Value) {
    data class Value(val id: String, override val baseUrl: String? = null, override val host: String? = null, override val port: Int? = null) : UrlOptions
}

data class WsdlTestConfig(override val baseUrl: String? = null, override val host: String? = null, override val port: Int? = null,
                          val specs: List<WsdlRunOptionsSpecifications>? = null) : UrlRunOptions {
    override fun items() = specs.orEmpty().map { it.spec.id to it.spec }
}

data class WsdlMockConfig(override val baseUrl: String? = null, override val host: String? = null, override val port: Int? = null,
                          val specs: List<WsdlRunOptionsSpecifications>? = null) : UrlRunOptions {
    override fun items() = specs.orEmpty().map { it.spec.id to it.spec }
}

data class WsdlRunOptionsSpecifications(val spec: Value) {
    data class Value(val id: String, override val baseUrl: String? = null, override val host: String? = null, override val port: Int? = null) : UrlOptions
}

data class AsyncApiMockConfig(val config: Map<String, Any> = emptyMap(), val specs: List<RunOptionsSpecifications>? = null) {
    fun withConfig(config: Map<String, Any>): AsyncApiMockConfig = copy(config = config)
}

data class RunOptionsSpecifications(val spec: Value) {
    data class Value(val id: String, val config: Map<String, Any> = emptyMap()) {
        fun withConfig(config: Map<String, Any>): Value = copy(config = config)
    }
}
