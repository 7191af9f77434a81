/*
 * Registers HTTP routes that start, stop, inspect and steer a per-session traffic proxy. Each
 * handler resolves the caller's session and hands the work to its proxyController. /start and
 * /stop both resolve a per-user cache directory through cacheDirStrategy: start passes it into the
 * proxy settings, and stop uses it to locate the recordings file. /data queries captured traffic,
 * while /mock and /unmock add or remove recordings. A missing request body raises
 * CannotTransformContentToTypeException instead of producing a response here.
 */
package io.ralraro.studio.internal.core.studio.handlers

import io.ktor.http.HttpStatusCode
import io.ktor.server.application.call
import io.ktor.server.plugins.CannotTransformContentToTypeException
import io.ktor.server.request.receiveNullable
import io.ktor.server.response.respond
import io.ktor.server.routing.Route
import io.ktor.server.routing.get
import io.ktor.server.routing.post
import io.ralraro.studio.internal.core.studio.cache.CacheDirStrategy
import io.ralraro.studio.internal.core.studio.dto.ProxyDataRequest
import io.ralraro.studio.internal.core.studio.dto.ProxyGenerated
import io.ralraro.studio.internal.core.studio.dto.mock.MockStartResult
import io.ralraro.studio.internal.core.studio.session.resolveSession
import io.ralraro.studio.internal.core.studio.session.resolveSessionInfo
import io.ralraro.studio.internal.core.studio.spec.NetworkFileUtils
import io.ralraro.studio.internal.settings.AppSettings
import java.io.File
import kotlin.reflect.typeOf

/**
 * portRange may be null, and the same value feeds both settings parsing and the port range check.
 */
fun Route.registerProxyRoutes(baseDir: File, portRange: String?, cacheDirStrategy: CacheDirStrategy) {
    post("/start") {
        val body: Map<String, String> = call.receiveNullable() ?: throw CannotTransformContentToTypeException(
            typeOf<Map<String, String>>()
        )
        val userIdentifier = resolveSessionInfo().userIdentifier
        // fromMap returns a Result, so a parse error becomes a 400 response carrying that
        // exception's message.
        val proxyConfigResult = ProxySettings.fromMap(body, cacheDirStrategy.resolve(baseDir, userIdentifier), portRange)

        if (proxyConfigResult.isFailure) {
            call.response.status(HttpStatusCode.BadRequest)
            call.respond(mapOf("message" to proxyConfigResult.exceptionOrNull()!!.message))
            return@post
        }

        val proxyConfig = proxyConfigResult.getOrThrow()

        // A port outside portRange answers 409 using the MockStartResult failure shape, reusing
        // the check from MockRoutes.
        if (MockRoutes.isPortOutOfRange(proxyConfig.port, portRange)) {
            call.response.status(HttpStatusCode.Conflict)
            call.respond(MockStartResult.failure("Port ${proxyConfig.port} is not within the allowed range $portRange"))
            return@post
        }

        val connectURL = when {
            AppSettings.baseUrl.isNullOrBlank() -> "http://${NetworkFileUtils.resolveServerHost(proxyConfig.host)}:${proxyConfig.port}"
            else -> "${AppSettings.baseUrl}:${proxyConfig.port}"
        }
        // startProxy receives the session's currently loaded config, and a failed Result leads to
        // a 409 response.
        val result = resolveSession().proxyController.startProxy(proxyConfig, resolveSession().loadConfig())

        if (result.isSuccess) {
            call.response.status(HttpStatusCode.OK)
            call.respond(
                mapOf(
                    "message" to "Proxy started on $connectURL",
                    "host" to proxyConfig.host,
                    "port" to proxyConfig.port.toString(),
                    "targetBaseURL" to proxyConfig.targetBaseURL,
                )
            )
        } else {
            call.response.status(HttpStatusCode.Conflict)
            call.respond(mapOf("message" to result.exceptionOrNull()!!.message))
        }
    }

    post("/stop") {
        // stopProxy returning false means nothing was running, which answers 400.
        if (resolveSession().proxyController.stopProxy()) {
            val userIdentifier = resolveSessionInfo().userIdentifier
            val cacheDir = cacheDirStrategy.resolve(baseDir, userIdentifier)
            // The cache directory is resolved with the same arguments as in /start, and the
            // recordings file name is fixed.
            val file = cacheDir.resolve("proxy_recordings.yaml")
            call.respond(
                ProxyGenerated(
                    file = file,
                    ralraroConfig = resolveSession().loadConfig()
                )
            )
        } else {
            call.response.status(HttpStatusCode.BadRequest)
            call.respond(mapOf("message" to "No proxy running"))
        }
    }

    get("/status") {
        // A null value means no proxy is running. On the merge below, keys from the right-hand map
        // win, so a "running" entry in status would replace "true".
        val status = resolveSession().proxyController.getProxyDetails()
        if (status != null) {
            call.response.status(HttpStatusCode.OK)
            call.respond(mapOf("running" to "true") + status)
        } else {
            call.response.status(HttpStatusCode.OK)
            call.respond(mapOf("running" to "false"))
        }
    }

    post("/data") {
        val body = call.receiveNullable<ProxyDataRequest>() ?: throw CannotTransformContentToTypeException(typeOf<ProxyDataRequest>())

        // The query result is sent back as-is with status 200.
        val data = resolveSession().proxyController.queryTraffic(body)

        call.response.status(HttpStatusCode.OK)
        call.respond(data)
    }

    post("/mock") {
        val body = call.receiveNullable<ProxyDataRequest>() ?: throw CannotTransformContentToTypeException(typeOf<ProxyDataRequest>())

        // The response is 200 with no report of whether a recording was actually added.
        resolveSession().proxyController.addRecording(body)

        call.respond(HttpStatusCode.OK)
    }

    post("/unmock") {
        val body = call.receiveNullable<ProxyDataRequest>() ?: throw CannotTransformContentToTypeException(typeOf<ProxyDataRequest>())

        // This also always answers 200, whatever removeRecording did.
        resolveSession().proxyController.removeRecording(body)

        call.respond(HttpStatusCode.OK)
    }
}
