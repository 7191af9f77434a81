// Stands in for the maker's stub library: the HTTP(S) listener under its stub servers and the
// proxy (the JDK's com.sun.net.httpserver), turning each exchange into the core HttpRequest and
// writing back the core HttpResponse. It binds in its constructor; close() frees the port.
package io.ralraro.stub

import application.KeyData
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import io.ralraro.core.HttpRequest
import io.ralraro.core.HttpResponse
import io.ralraro.core.NoBodyValue
import io.ralraro.core.log.logger
import io.ralraro.core.parsedBody
import java.io.Closeable
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

internal class ExchangeServer(host: String, port: Int, keyData: KeyData?, private val handle: (HttpRequest) -> HttpResponse) : Closeable {
    private val executor: ExecutorService = Executors.newCachedThreadPool { r -> Thread(r, "stub-$port").apply { isDaemon = true } }
    private val server: HttpServer = (if (keyData == null) HttpServer.create(InetSocketAddress(host, port), 0)
        else HttpsServer.create(InetSocketAddress(host, port), 0).apply { httpsConfigurator = HttpsConfigurator(keyData.sslContext()) })
        .apply {
            executor = this@ExchangeServer.executor
            createContext("/") { exchange -> exchange.use { serve(it) } }
            start()
        }

    val port: Int get() = server.address.port

    private fun serve(exchange: HttpExchange) {
        val response = try {
            handle(exchange.toHttpRequest())
        } catch (e: Throwable) {
            logger.log(e, "Error while handling ${exchange.requestMethod} ${exchange.requestURI}")
            HttpResponse(500, e.message ?: e.javaClass.name)
        }
        response.headers.filterKeys { it.lowercase() !in setOf("content-length", "transfer-encoding", "connection") }
            .forEach { (k, v) -> exchange.responseHeaders.add(k, v) }
        val bytes = if (response.body is NoBodyValue) ByteArray(0) else response.body.toStringLiteral().toByteArray()
        exchange.sendResponseHeaders(response.status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        if (bytes.isNotEmpty()) exchange.responseBody.write(bytes)
    }

    override fun close() {
        server.stop(0)
        executor.shutdownNow()
    }
}

internal fun HttpExchange.toHttpRequest(): HttpRequest = HttpRequest(
    method = requestMethod,
    path = requestURI.path,
    headers = requestHeaders.entries.associate { (k, v) -> k to v.joinToString(",") },
    body = parsedBody(requestBody.readBytes().toString(Charsets.UTF_8)),
    queryParams = parseQuery(requestURI.rawQuery),
)

internal fun parseQuery(rawQuery: String?): Map<String, String> =
    rawQuery?.split("&")?.filter { it.isNotEmpty() }?.associate {
        URLDecoder.decode(it.substringBefore("="), Charsets.UTF_8) to URLDecoder.decode(it.substringAfter("=", ""), Charsets.UTF_8)
    } ?: emptyMap()
