/*
 * Runs one recording proxy at a time in front of a target base URL, logging each relayed request
 * and response and streaming each one to a studio session as a JSON event. startProxy checks the
 * port, stops any running proxy, builds a Proxy whose observer feeds recordExchange, and attaches
 * a ReplayProxyHandler that addRecording and removeRecording delegate to. The proxy, hook and
 * settings are shared state that stopProxy clears, and stopIfTimedOut uses lastActivity to stop an
 * idle proxy. Starting and stopping each post a ProcEvent to the event buffer.
 */
package io.ralraro.studio.internal.core.studio.handlers

import io.ralraro.core.HttpRequest
import io.ralraro.core.HttpResponse
import io.ralraro.core.RalraroConfig
import io.ralraro.proxy.Proxy
import io.ralraro.proxy.RequestObserver
import io.ralraro.studio.internal.core.studio.dto.ProcEvent
import io.ralraro.studio.internal.core.studio.dto.ProxyData
import io.ralraro.studio.internal.core.studio.dto.ProxyDataRequest
import io.ralraro.studio.internal.core.studio.dto.ProxyTrafficEvent
import io.ralraro.studio.internal.core.studio.events.EventPublisher
import io.ralraro.studio.internal.core.studio.events.EventType
import io.ralraro.studio.internal.core.studio.events.StudioEvent
import io.ralraro.studio.internal.core.studio.config.MockServerManager
import io.ralraro.studio.internal.core.studio.mock.ExpiryChecker
import io.ralraro.studio.internal.core.studio.mock.ReplayProxyHandler
import io.ralraro.studio.internal.core.studio.spec.ProcEventBuffer
import io.ralraro.studio.internal.core.studio.spec.RunMode
import java.net.ServerSocket
import java.util.Date
import java.util.concurrent.ConcurrentLinkedDeque
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.serialization.json.Json

class ProxyController(
    private val eventSink: ProcEventBuffer,
    private val mockManager: MockServerManager,
    private val portRange: String?,
    private val workingDirectory: String,
    private val sessionId: String,
    private val eventBroadcaster: EventPublisher,
    private val coroutineScope: CoroutineScope
) {
    /**
     * Holds the running proxy. It is null when none runs, and stopProxy takes it with getAndSet,
     * so concurrent stops close a given proxy only once.
     */
    private val proxyRef = AtomicReference<Proxy>()
    private val eventHookRef = AtomicReference<ReplayProxyHandler>()
    /**
     * Unlike the two references this is a plain var, and getProxyDetails returns null while it is
     * null.
     */
    private var settings: ProxySettings? = null
    /**
     * Reset on start and on every relayed exchange, and compared with the timeout in
     * stopIfTimedOut.
     */
    private var lastActivity = Date()

    /**
     * The port is returned as text, so port 9000 becomes "9000".
     */
    fun getProxyDetails(): Map<String, String>? = settings?.let { s ->
        mapOf("host" to s.host, "port" to s.port.toString(), "targetBaseURL" to s.targetBaseURL)
    }

    /**
     * Cleared on each start but not on stop, so traffic from the last run stays queryable until
     * the next start.
     */
    private val trafficLog = ConcurrentLinkedDeque<ProxyData>()

    fun startProxy(proxyConfig: ProxySettings, ralraroConfig: RalraroConfig): Result<Unit> {
        // A port that cannot be bound returns a failure before stopProxy runs, so any running
        // proxy is left untouched.
        if (!isPortFree(proxyConfig.port)) {
            return Result.failure(IllegalStateException("The proxy cannot start, as port ${proxyConfig.port} is used by another application. Please pick another Proxy Port."))
        }

        // Stopping first keeps at most one proxy and hook held by this controller.
        stopProxy()
        trafficLog.clear()

        // Proxy construction, hook registration and the references are set before success is
        // returned, so a failed bind is reported to the caller.
        try {
            // Resetting the clock here keeps stopIfTimedOut from treating a freshly started proxy
            // as idle.
            lastActivity = Date()
            val proxy = Proxy(
                proxyConfig.host,
                proxyConfig.port,
                proxyConfig.targetBaseURL,
                proxyConfig.fileWriter,
                null,
                proxyConfig.timeoutInMilliseconds,
                proxyConfig.filter,
                RequestObserver { request, response ->
                    lastActivity = Date()
                    recordExchange(request.method, request.path, response.status, request, response)
                },
                false,
            )

            val eventHook = ReplayProxyHandler(
                proxy = proxy,
                settings = proxyConfig,
                mockManager = mockManager,
                portRange = portRange,
                workingDirectory = workingDirectory,
                ralraroConfig = ralraroConfig
            )
            proxy.register(eventHook)

            proxyRef.set(proxy)
            eventHookRef.set(eventHook)
            this@ProxyController.settings = proxyConfig
        } catch (e: Exception) {
            // By this point the previous proxy is already stopped, so a failure here leaves no
            // proxy running and nothing stored.
            return Result.failure(e)
        }

        eventSink.add(
            ProcEvent(
                type = RunMode.PROXY,
                baseUrl = proxyConfig.targetBaseURL,
                host = proxyConfig.host,
                port = proxyConfig.port.toString()
            )
        )

        return Result.success(Unit)
    }

    fun stopProxy(): Boolean {
        val proxy = proxyRef.getAndSet(null)
        val eventHook = eventHookRef.getAndSet(null)
        // Port and target are read before settings is cleared because the removal event needs
        // them.
        val previousPort = settings?.port
        val previousTarget = settings?.targetBaseURL
        settings = null
        // The hook is closed even when no proxy was held, but true is returned only when a proxy
        // was actually closed.
        eventHook?.close()
        return if (proxy != null) {
            proxy.close()
            eventSink.put(
                ProcEvent(
                    type = RunMode.PROXY,
                    baseUrl = previousTarget,
                    remove = true,
                    port = previousPort.toString()
                )
            )
            true
        } else false
    }

    fun stopIfTimedOut(timeout: Long) {
        // With no proxy running there is nothing to time out.
        if (proxyRef.get() == null) return
        if (ExpiryChecker.isExpired(lastActivity, timeout)) stopProxy()
    }

    fun queryTraffic(request: ProxyDataRequest): List<ProxyData> {
        return trafficLog
            .filter {
                // All five fields must match. Only the method ignores case, so a request for "get"
                // matches a recorded "GET". An empty list means nothing matched.
                it.method.equals(request.method, ignoreCase = true) &&
                        it.path == request.path &&
                        it.status == request.response &&
                        request.requestContentType == it.requestContentType &&
                        request.responseContentType == it.responseContentType
            }
    }

    fun addRecording(request: ProxyDataRequest) {
        // Throws when no proxy has started.
        val eventHook = eventHookRef.get() ?: throw IllegalStateException("Proxy Event Hook Not Found")
        eventHook.addRecording(request)
    }

    /**
     * Like addRecording, this throws when no proxy has started.
     */
    fun removeRecording(request: ProxyDataRequest) {
        val eventHook = eventHookRef.get() ?: throw IllegalStateException("Proxy Event Hook Not Found")
        eventHook.removeRecording(request)
    }

    /**
     * Appends without publishing an event, unlike recordExchange.
     */
    fun recordTraffic(data: ProxyData) {
        trafficLog.add(data)
    }

    /**
     * A null method or path is stored as an empty string.
     */
    private fun recordExchange(method: String?, path: String?, status: Int, request: HttpRequest, response: HttpResponse) {
        val data = ProxyData(
            path = path.orEmpty(),
            method = method.orEmpty(),
            status = status,
            request = request,
            response = response
        )
        trafficLog.add(data)
        publishTraffic(data)
    }

    private fun publishTraffic(data: ProxyData) {
        val payload = Json.encodeToString(ProxyTrafficEvent.serializer(), ProxyTrafficEvent(data))
        // Emitting in a launched coroutine lets the observer callback return without waiting on
        // the broadcast. Every such event carries the id "proxy-traffic".
        coroutineScope.launch {
            eventBroadcaster.emit(sessionId, StudioEvent(id = "proxy-traffic", event = EventType.DATA, data = payload))
        }
    }

    private fun isPortFree(port: Int): Boolean {
        return try {
            // Binds and immediately closes a socket. Any exception counts as the port being taken.
            ServerSocket(port).use { true }
        } catch (e: Exception) {
            false
        }
    }
}
