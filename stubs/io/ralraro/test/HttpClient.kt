// Stands in for the maker's test library: an HTTP client to one base URL (java.net.http) that sends
// a core HttpRequest and reads back the core HttpResponse.
package io.ralraro.test

import io.ralraro.core.HttpRequest
import io.ralraro.core.HttpResponse
import io.ralraro.core.NoBodyValue
import io.ralraro.core.parsedBody
import java.io.Closeable
import java.net.URI
import java.net.URLEncoder
import java.time.Duration
import java.net.http.HttpClient as JdkHttpClient
import java.net.http.HttpRequest as JdkHttpRequest
import java.net.http.HttpResponse as JdkHttpResponse

class HttpClient(val baseURL: String, private val timeoutInMilliseconds: Long = 60_000) : Closeable {
    fun execute(request: HttpRequest): HttpResponse {
        val query = request.queryParams.entries.joinToString("&") { (k, v) -> "${enc(k)}=${enc(v)}" }
        val uri = URI(baseURL.trimEnd('/') + request.path.orEmpty().ifEmpty { "/" } + (if (query.isEmpty()) "" else "?$query"))
        val body = if (request.body is NoBodyValue) JdkHttpRequest.BodyPublishers.noBody()
            else JdkHttpRequest.BodyPublishers.ofString(request.body.toStringLiteral())
        val builder = JdkHttpRequest.newBuilder(uri).timeout(Duration.ofMillis(timeoutInMilliseconds))
            .method(request.method ?: "GET", body)
        request.headers.filterKeys { it.lowercase() !in restrictedHeaders }.forEach { (k, v) -> builder.header(k, v) }
        val response = client.send(builder.build(), JdkHttpResponse.BodyHandlers.ofString())
        val headers = response.headers().map().filterKeys { it != ":status" && it.lowercase() !in setOf("content-length", "transfer-encoding") }
            .mapValues { it.value.joinToString(",") }
        return HttpResponse(response.statusCode(), headers, parsedBody(response.body()))
    }

    override fun close() {}

    private fun enc(s: String) = URLEncoder.encode(s, Charsets.UTF_8)

    companion object {
        private val client: JdkHttpClient = JdkHttpClient.newBuilder().version(JdkHttpClient.Version.HTTP_1_1).build()
        private val restrictedHeaders = setOf("connection", "content-length", "date", "expect", "from", "host", "upgrade", "via", "warning", "transfer-encoding", "keep-alive")
    }
}
