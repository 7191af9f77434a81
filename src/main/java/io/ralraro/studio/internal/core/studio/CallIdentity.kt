/*
 * Builds the studio's Ktor server. Periodic background jobs for SSE heartbeats, idle-process
 * timers and hosted-mode session expiry are launched first. Then the Thymeleaf engine and the
 * CORS, JSON, compression, error-mapping and cookie-session plugins are set up, a request
 * interceptor is added, and the studio, auth, proxy and mock routes are registered. Handlers
 * identify a caller through the cookie session id, which is also the SessionRegistry key. When the
 * application stops, the jobs are cancelled and every registry session is closed.
 */
package io.ralraro.studio.internal.core.studio

import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpMethod
import io.ktor.http.HttpStatusCode
import io.ktor.http.content.OutgoingContent
import io.ktor.serialization.kotlinx.json.json
import io.ktor.server.application.Application
import io.ktor.server.application.ApplicationCall
import io.ktor.server.application.ApplicationCallPipeline
import io.ktor.server.application.ApplicationStopped
import io.ktor.server.application.install
import io.ktor.server.http.content.staticResources
import io.ktor.server.plugins.BadRequestException
import io.ktor.server.plugins.compression.Compression
import io.ktor.server.plugins.compression.condition
import io.ktor.server.plugins.compression.deflate
import io.ktor.server.plugins.compression.gzip
import io.ktor.server.plugins.compression.matchContentType
import io.ktor.server.plugins.contentnegotiation.ContentNegotiation
import io.ktor.server.plugins.cors.routing.CORS
import io.ktor.server.plugins.statuspages.StatusPages
import io.ktor.server.response.respond
import io.ktor.server.response.respondRedirect
import io.ktor.server.response.respondText
import io.ktor.server.routing.get
import io.ktor.server.routing.route
import io.ktor.server.routing.routing
import io.ktor.server.sessions.Sessions
import io.ktor.server.sessions.cookie
import io.ktor.server.sessions.get
import io.ktor.server.sessions.sessions
import io.ralraro.core.log.logger
import io.ralraro.core.pattern.ContractException
import io.ralraro.studio.internal.core.studio.cache.CacheDirStrategy
import io.ralraro.studio.internal.core.studio.dto.Error
import io.ralraro.studio.internal.core.studio.dto.ProcEvent
import io.ralraro.studio.internal.core.studio.dto.RalraroSession
import io.ktor.server.application.call
import io.ralraro.studio.internal.core.studio.handlers.*
import io.ralraro.studio.internal.settings.AppSettings
import io.ralraro.studio.internal.core.studio.session.SessionAccessor
import io.ralraro.studio.internal.core.studio.session.SessionContexts
import io.ralraro.studio.internal.core.studio.session.SessionRegistry
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.serialization.SerializationException
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json
import java.io.File
import java.util.concurrent.CancellationException
import kotlin.time.Duration
import kotlin.time.Duration.Companion.seconds
import org.thymeleaf.TemplateEngine
import org.thymeleaf.context.Context
import org.thymeleaf.templatemode.TemplateMode
import org.thymeleaf.templateresolver.ClassLoaderTemplateResolver

private const val SECONDS_PER_MINUTE = 60L
private const val SECONDS_PER_HOUR = 3600L

/**
 * 6 × 3600 = 21600 seconds; it is used both as the cookie max age and as the hosted-mode harvester
 * limit whenever settings.maxSessionAge is null.
 */
const val DEFAULT_SESSION_MAX_AGE_SECONDS = 6 * SECONDS_PER_HOUR
const val LOGIN_PATH = "/auth/login"

private const val SSE_PATH = "/sse"
private const val WEBSOCKET_PATH = "/ws"

/**
 * Kept private and exposed only through read-only getters, so callers see the list but never the
 * backing reference name.
 */
private val STREAMING_PATHS = listOf(SSE_PATH, WEBSOCKET_PATH)
val streamingPaths: List<String> get() = STREAMING_PATHS

const val STATIC_PATH_PREFIX = "/static/"
private const val STUDIO_BASE_PATH = "/_ralraro/studio"

private const val DEFAULT_PORT = "8080"

/**
 * Not nullable; the /process/events route treats any exception from SessionAccessor.requireSession
 * as 401 Unauthorized.
 */
val ApplicationCall.sessionId: String
    get() = SessionAccessor.requireSession(this).id

/**
 * Nullable form for callers that must work before a session exists.
 */
val ApplicationCall.findSessionId: String?
    get() = SessionAccessor.findSession(this)?.id

/**
 * Reads the Ktor cookie session directly instead of going through SessionAccessor.
 */
val ApplicationCall.ralraroSession: RalraroSession?
    get() = this.sessions.get<RalraroSession>()

/**
 * Other names the routes use for the call's session id (the cookie id, which is also the registry
 * key and the SSE channel) and for the studio setup.
 */
object CallIdentity {
    fun resolve(call: ApplicationCall): String = call.sessionId
    fun findSessionId(call: ApplicationCall): String? = call.findSessionId
    fun getRalraroSession(call: ApplicationCall): RalraroSession? = call.ralraroSession
    val streamingPaths: List<String> get() = STREAMING_PATHS
    // Delegates to the extension below, so both entry points configure the server identically.
    fun configureStudio(app: Application, file: File, settings: AppSettings) = app.configureStudio(file, settings)
}

// Runs the block repeatedly until the scope is cancelled; failures of a single run are only logged.
private fun Application.launchPeriodicJob(
    name: String,
    interval: Duration,
    block: suspend () -> Unit
): Job = CoroutineScope(coroutineContext + Dispatchers.IO).launch {
    try {
        while (this.isActive) {
            try {
                logger.debug("Executing job $name")
                block()
            } catch (e: Throwable) {
                logger.log(e, "Error in job $name: ${e.message}")
            }
            // The delay follows each run, so the period runs from the end of one run to the start
            // of the next: a 2-second run with a 15-second interval starts runs 17 seconds apart.
            delay(interval)
        }
    } catch (e: CancellationException) {
        logger.log("$name has been stopped")
    }
}

fun Application.configureStudio(file: File, settings: AppSettings) {
    // Every 15 seconds all sessions get a keep-alive, which holds idle SSE connections open.
    val heartbeatJob: Job = launchPeriodicJob(
        name = "SSE Heartbeat",
        interval = 15.seconds,
        block = { SessionRegistry.keepAliveAll() }
    )

    // Launched only when maxProcessIdleTime is set; with null no job exists and the shutdown hook
    // skips it. The same value is passed as both the idle timeout and the timer.
    val resourceJob: Job? = settings.maxProcessIdleTime?.let { idleTime ->
        launchPeriodicJob(
            name = "Resource Harvester",
            interval = 10.seconds,
            block = {
                SessionRegistry.setIdleTimeoutForAll(idleTime.toLong())
                SessionRegistry.setTimerForAll(idleTime.toLong())
            }
        )
    }

    // Launched only in hosted mode; every 20 seconds it removes sessions older than maxSessionAge,
    // or 21600 seconds when that is unset.
    val sessionJob: Job? = settings.runningMode.takeIf { it == CacheDirStrategy.hosted }?.let {
        launchPeriodicJob(
            name = "Session Harvester",
            interval = 20.seconds,
            block = {
                SessionRegistry.removeExpiredSessions(settings.maxSessionAge ?: DEFAULT_SESSION_MAX_AGE_SECONDS)
            }
        )
    }

    val engine = TemplateEngine()
    val resolver = ClassLoaderTemplateResolver()

    // With this prefix and suffix, the name "index" resolves to the classpath resource
    // /studio/index.html.
    resolver.apply {
        prefix = "/studio/"
        suffix = ".html"
        templateMode = TemplateMode.HTML
        characterEncoding = "UTF-8"
    }
    engine.setTemplateResolver(resolver)

    // Any origin may call with GET, POST or OPTIONS and send the Content-Type and
    // Access-Control-Allow-Origin headers.
    install(CORS) {
        allowMethod(HttpMethod.Options)
        allowMethod(HttpMethod.Post)
        allowMethod(HttpMethod.Get)
        allowHeader(HttpHeaders.AccessControlAllowOrigin)
        allowHeader(HttpHeaders.ContentType)
        anyHost()
    }

    install(ContentNegotiation) {
        json()
    }

    // Gzip has priority 1.0 over deflate's 0.9, so a client that accepts both gets gzip. Both
    // encoders handle only the listed text and JavaScript types.
    install(Compression) {
        // Compress only when the client accepts the encoding and the body is at least 1 KiB or of unknown length.
        val gzipCondition: ApplicationCall.(OutgoingContent) -> Boolean = { _ ->
            request.headers[HttpHeaders.AcceptEncoding]?.contains("gzip") == true &&
                    (response.headers[HttpHeaders.ContentLength]?.toLongOrNull()?.let { it >= 1024 } ?: true)
        }

        // Example: a 512-byte CSS response is sent uncompressed, while a CSS response with no
        // Content-Length header is gzipped if the Accept-Encoding header contains "gzip".
        gzip {
            priority = 1.0
            condition(gzipCondition)
            matchContentType(
                ContentType.Text.CSS,
                ContentType.Text.JavaScript,
                ContentType.Text.Plain,
                ContentType.Text.Html,
                ContentType.Application.JavaScript
            )
        }

        // Same as the gzip rule, but it also refuses any response whose Content-Type contains
        // application/json, compared without regard to case.
        val deflateCondition: ApplicationCall.(OutgoingContent) -> Boolean = { _ ->
            request.headers[HttpHeaders.AcceptEncoding]?.contains("deflate") == true &&
                    !(response.headers[HttpHeaders.ContentType]?.contains("application/json", ignoreCase = true) == true) &&
                    (response.headers[HttpHeaders.ContentLength]?.toLongOrNull()?.let { it >= 1024 } ?: true)
        }

        deflate {
            priority = 0.9
            condition(deflateCondition)
            matchContentType(
                ContentType.Text.CSS,
                ContentType.Text.JavaScript,
                ContentType.Text.Plain,
                ContentType.Text.Html,
                ContentType.Application.JavaScript
            )
        }
    }

    // Contract, bad-request and serialization failures map to 400; everything else falls to the
    // Throwable handler and maps to 500. Every body is an Error built from the cause.
    install(StatusPages) {
        exception<ContractException> { call: ApplicationCall, cause: ContractException ->
            call.respond(HttpStatusCode.BadRequest, Error(cause))
        }

        exception<BadRequestException> { call: ApplicationCall, cause: BadRequestException ->
            call.respond(HttpStatusCode.BadRequest, Error(cause))
        }

        exception<SerializationException> { call: ApplicationCall, cause: SerializationException ->
            call.respond(HttpStatusCode.BadRequest, Error(cause))
        }

        exception<Throwable> { call: ApplicationCall, cause: Throwable ->
            call.respond(HttpStatusCode.InternalServerError, Error(cause))
        }
    }

    // The jobs are cancelled before the registry is closed, so no harvester or heartbeat runs
    // against sessions that are being closed.
    environment.monitor.subscribe(ApplicationStopped) {
        logger.debug("Stopping application")
        heartbeatJob.cancel()
        resourceJob?.cancel()
        sessionJob?.cancel()
        SessionRegistry.closeAll()
    }

    // The cookie's lifetime uses the same setting as the session harvester, so the cookie and the
    // registry entry expire on the same schedule.
    install(Sessions) {
        cookie<RalraroSession>("RalraroSession") {
            cookie.maxAgeInSeconds = settings.maxSessionAge ?: DEFAULT_SESSION_MAX_AGE_SECONDS
        }
    }

    // Registered before routing in the Call phase, so interceptRequest runs ahead of every route
    // handler, including static and health.
    intercept(ApplicationCallPipeline.Call) {
        interceptRequest(file, settings)
    }

    routing {
        // Serves classpath resources under studio/static at the /_ralraro/static URL path.
        staticResources("_ralraro/static", "studio/static")

        route("/") {
            get {
                call.respondRedirect("/_ralraro/studio")
            }
        }

        route("auth") {
            registerAuthRoutes(file, settings)
        }

        route("/health") {
            get {
                call.respond(HttpStatusCode.OK)
            }
        }

        route(STUDIO_BASE_PATH) {
            get {
                val templateContext = Context()
                // For a portRange such as "9000-9100" this gives "9000" and the placeholder "e.g.
                // 9000"; with no range it falls back to "8080".
                val port = AppSettings.portRange?.split("-")?.firstOrNull() ?: DEFAULT_PORT
                val portPlaceholder = "e.g. $port"
                // Hosted mode leaves the proxy port field empty; any other mode pre-fills 8080.
                val defaultProxyPort = when {
                    settings.runningMode == CacheDirStrategy.hosted -> ""
                    else -> DEFAULT_PORT
                }

                // Per-session user details are resolved from the call context and passed into the
                // page template.
                templateContext.setVariable("userName", SessionContexts.resolveSessionInfo(this).name)
                templateContext.setVariable("userIdentifier", SessionContexts.resolveSessionInfo(this).userIdentifier)
                templateContext.setVariable("examplesServerBaseURL", settings.examplesServerBaseUrl)
                templateContext.setVariable("mode", settings.runningMode.name.lowercase())
                templateContext.setVariable("arazzoEnabled", settings.isArazzoEnabled)
                templateContext.setVariable("configEnabled", settings.isConfigEnabled)
                templateContext.setVariable("portPlaceholder", portPlaceholder)
                templateContext.setVariable("defaultProxyPort", defaultProxyPort)
                templateContext.setVariable("alertAutoDismissEnabled", settings.isAlertAutoDismiss)
                val html = engine.process("index", templateContext)
                call.respondText(html, ContentType.Text.Html)
            }

            // These registrations run inside the studio base route, so their paths are relative to
            // /_ralraro/studio.
            registerStatus()
            registerSpecRoutes(file, settings.runningMode, settings.maxUploadSize, settings)
            registerTestRoutes()
            registerSse()
            taskRoutes()
            with(WorkflowRoutes) { registerRoutes(file) }
            registerValidateRoutes()
            registerAsyncExampleRoutes()
            registerOpenApiExampleRoutes()

            get("/process/events") {
                // Any exception from reading the cookie session or looking it up in the registry
                // returns 401 and ends the handler.
                val activeSession =
                    try {
                        val sessionInfo = SessionAccessor.requireSession(call)
                        SessionRegistry.getSession(sessionInfo.id)
                    } catch (e: Exception) {
                        call.respond(HttpStatusCode.Unauthorized)
                        return@get
                    }
                // Returns the session's event bus snapshot as a JSON array of ProcEvent.
                val events = activeSession.eventBus.snapshot()
                call.respondText(
                    Json.encodeToString(ListSerializer(ProcEvent.serializer()), events),
                    ContentType.Application.Json
                )
            }
        }

        route("/_ralraro/studio/proxy") {
            // The proxy routes take the port range from AppSettings itself, while the mock routes
            // below take it from the settings instance.
            registerProxyRoutes(file, AppSettings.portRange, settings.runningMode)
        }

        route("/_ralraro/studio/mock") {
            registerMockRoutes(settings.portRange)
        }
    }
}
