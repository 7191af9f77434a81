/*
 * Runs a forwarding proxy from the ralraro configuration. When mock specifications are configured,
 * it registers a MockProxyHandler on the proxy so that matching requests are answered by the mock
 * stub. start builds the proxy, then the handler, and closes both if anything fails. restart
 * replaces the handler with a fresh one built from the same configuration while the proxy keeps
 * running. close releases the handler first, then the proxy.
 */
package io.ralraro.studio.internal.proxy

import application.CertInfo
import io.ralraro.core.RalraroConfig
import io.ralraro.core.log.logger
import io.ralraro.core.pattern.ContractException
import io.ralraro.proxy.Proxy
import io.ralraro.stub.RalraroConfigSource
import io.ralraro.stub.endPointFromHostAndPort
import java.io.Closeable

class ProxyMockServer(private val ralraroConfig: RalraroConfig, private val defaultHost: String) :
    Closeable {
    /**
     * Read at construction, so a missing proxy section fails when this object is built, not at
     * start.
     */
    private val proxyConfig =
        ralraroConfig.proxyConfig
            ?: throw ContractException("Missing proxy configuration from ralraro config")

    private var proxy: Proxy? = null
    private var mockHandler: MockProxyHandler? = null

    fun start() {
        try {
            val (endPoint, newProxy) = createProxy()
            // Kept at once, so that close releases the proxy and its port if the handler fails.
            proxy = newProxy

            // A null handler means no mocks are configured, and the proxy only forwards requests.
            val handler = MockProxyHandler.create(ralraroConfig)
            handler?.let { newProxy.register(it) }

            mockHandler = handler
            logStartup(endPoint)
        } catch (t: Throwable) {
            // Releases whatever was set before the failure, then rethrows so the caller still gets
            // the original error.
            this.close()
            logger.log(t, "Failed to start proxy with mock server from ralraro configuration")
            throw t
        }
    }

    fun restart() {
        checkNotNull(proxy) { "Cannot restart mock server while proxy is not running" }

        // The old handler is unregistered before it is closed, so the proxy stops routing to a
        // stub that is shutting down.
        mockHandler?.let { proxy!!.unregister(it) }

        mockHandler?.close()

        val handler = MockProxyHandler.create(ralraroConfig)
        handler?.let { proxy!!.register(it) }

        mockHandler = handler
    }

    /**
     * Setting both fields to null makes a repeated close do nothing.
     */
    override fun close() {
        mockHandler?.close()
        mockHandler = null
        proxy?.close()
        proxy = null
    }

    fun logStartup(endPoint: String) {
        check(proxy != null) { "Proxy is not running yet" }

        logger.boundary()
        logger.log("Ralraro Proxy started")
        logger.log("-----------------------")
        logger.log("Listening on  : $endPoint")
        // The fallback gives an empty string, so a missing target URL is logged as empty here
        // instead of throwing as it does in createProxy.
        logger.log("Forwarding to : ${proxyConfig.getTargetUrl { "" }}")

        mockHandler?.logStartup()
    }

    private fun createProxy(): Pair<String, Proxy> {
        val proxyHost = proxyConfig.getHostOrDefault(defaultHost)
        val requestedPort = proxyConfig.getPortOrDefault()
        val certInfo = CertInfo(null, proxyConfig.httpsConfig)
        val httpsCert = certInfo.getHttpsCert("proxy")
        val forwardUrl = proxyConfig.getTargetUrl { throw ContractException("Must provide targetUrl in ralraro config") }
        // This endpoint string is used only for the startup log.
        val proxyEndpoint = endPointFromHostAndPort(proxyHost, requestedPort, httpsCert)
        val fileWriter = NoOpFileWriter()
        val timeoutInMilliSeconds = proxyConfig.getTimeoutInMillisecondsOrDefault()
        val configSource = RalraroConfigSource.fromConfigObject(ralraroConfig)

        // Recording is off and the file writer does nothing, so forwarded traffic is not saved as
        // examples.
        val newProxy =
            Proxy(
                host = proxyHost,
                port = requestedPort,
                forwardBaseURL = forwardUrl,
                fileWriter = fileWriter,
                certInfo = httpsCert,
                timeoutInMilliSeconds = timeoutInMilliSeconds,
                recordExamples = false,
                ralraroConfigSource = configSource,
            )

        return proxyEndpoint to newProxy
    }
}
