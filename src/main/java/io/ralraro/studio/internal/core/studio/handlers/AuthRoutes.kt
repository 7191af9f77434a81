/*
 * Guards every request and serves the Google sign-in, login and logout routes that create and end
 * Ralraro sessions. In local running mode, interceptRequest pins each call to one fixed local
 * session, and the login and logout routes just redirect to the studio. In other modes, /google
 * sends the browser to Google with a random state cookie. /google/callback checks that state,
 * opens a session and its cache directory, and redirects to the studio. interceptRequest then lets
 * calls through only when the session cookie is present and the SessionRegistry check passes, and
 * it renews that session on each call.
 */
package io.ralraro.studio.internal.core.studio.handlers

import com.google.api.client.googleapis.auth.oauth2.GoogleIdToken
import io.ktor.http.Cookie
import io.ktor.http.HttpStatusCode
import io.ktor.server.application.ApplicationCall
import io.ktor.server.application.call
import io.ktor.server.http.content.resolveResource
import io.ktor.server.plugins.BadRequestException
import io.ktor.server.request.path
import io.ktor.server.response.respond
import io.ktor.server.response.respondRedirect
import io.ktor.server.response.respondText
import io.ktor.server.routing.Route
import io.ktor.server.routing.get
import io.ktor.server.routing.route
import io.ktor.server.sessions.clear
import io.ktor.server.sessions.set
import io.ktor.server.sessions.sessions
import io.ktor.util.pipeline.PipelineContext
import io.ralraro.core.log.logger
import io.ralraro.studio.internal.core.studio.CallIdentity
import io.ralraro.studio.internal.core.studio.GoogleOAuthHelper
import io.ralraro.studio.internal.core.studio.LOGIN_PATH
import io.ralraro.studio.internal.core.studio.STATIC_PATH_PREFIX
import io.ralraro.studio.internal.core.studio.cache.CacheDirStrategy
import io.ralraro.studio.internal.core.studio.dto.RalraroSession
import io.ralraro.studio.internal.core.studio.session.SessionContexts
import io.ralraro.studio.internal.core.studio.session.SessionRegistry
import io.ralraro.studio.internal.settings.AppSettings
import java.io.File
import java.util.UUID

private const val CALLBACK_PATH = "/auth/google/callback"
private const val LOCAL_SESSION_ID = "__LOCAL__"
private const val OAUTH_STATE_COOKIE = "oauth_state"

/**
 * Runs before routing; returning without finish() lets the call continue, so both the local-mode
 * branch and the open-path branch admit the request.
 */
suspend fun PipelineContext<Unit, ApplicationCall>.interceptRequest(plainSpecsDir: File, appSettings: AppSettings) {
    val session = CallIdentity.getRalraroSession(this.call)

    if(appSettings.runningMode == CacheDirStrategy.local) {
        // Local mode writes the same fixed session id into every call before any path check, so no
        // request there is ever redirected or refused.
        call.sessions.set(RalraroSession(id = LOCAL_SESSION_ID))

        // A true result from isSessionAvailable leads to the local session being added to the
        // registry. The hosted branch below reads the same true result as the session having no
        // registry entry.
        if(SessionRegistry.isSessionAvailable(LOCAL_SESSION_ID)) {
            SessionRegistry.addLocalSession(LOCAL_SESSION_ID, plainSpecsDir, appSettings)
        }
        return
    }

    val requestPath = this.call.request.path()

    logger.debug("auth: Intercepting request to path: ${requestPath}")

    // Allow /auth paths and static resources without authentication
    if (requestPath.startsWith("/auth") || requestPath == "/health" || requestPath.contains(STATIC_PATH_PREFIX) || requestPath.endsWith("/favicon.ico")) {
        logger.debug("auth: No authentication required for path: ${requestPath}")
        return
    }

    // Either no session cookie, or an id the registry check rejects, ends the request here.
    if (session == null || SessionRegistry.isSessionAvailable(session.id)) {
        if(session == null)
            logger.debug("auth: Ralraro session is null")
        else
            logger.debug("auth: Ralraro session store ${if(SessionRegistry.isSessionAvailable(session.id)) "does not exist" else "exists"}")

        // Check if streaming requests from UI
        val streaming = CallIdentity.streamingPaths.any { suffix ->
            requestPath.endsWith(suffix)
        }

        // Redirect unauthorized access to a defined path (e.g., login page or home)
        if (!streaming && requestPath in setOf("/_ralraro/studio", "/", "")) {
            logger.debug("auth: Unauthorized access to path: ${requestPath}, redirecting to login")
            this.call.respondRedirect(LOGIN_PATH)
        } else {
            this.call.response.status(HttpStatusCode.Unauthorized)
            this.call.respond("The session has expired. Please refresh this page to login again.")
        }
        // The answer is sent, so the request goes no further
        finish()
        return
    }

    logger.debug("auth: Ralraro session ID: ${session?.id}, path: ${requestPath}, access is authenticated and authorized")

    // Reached only with a non-null, accepted session. Renewing it on each authenticated call keeps
    // an active user's session alive.
    val sessionInfo = SessionContexts.resolveSessionInfo(this)
    sessionInfo.renew()
}

/**
 * The callback URL built from CALLBACK_PATH must reach the /google/callback route here, so the
 * constant has to stay in step with where these routes are mounted.
 */
fun Route.registerAuthRoutes(plainSpecsDir: File, appSettings: AppSettings) {
    route("/google") {
        registerGoogleRoute(appSettings)
    }

    route("/google/callback") {
        registerCallbackRoute(appSettings, plainSpecsDir)
    }

    route("/login") {
        registerLoginRoute(appSettings)
    }

    route("/logout") {
        registerLogoutRoute(appSettings)
    }
}

/**
 * Builds the OAuth callback URL, using the configured baseUrl if available
 * or dynamically constructing it from the current request.
 */
private fun buildCallbackUrl(ctx: PipelineContext<Unit, ApplicationCall>, appSettings: AppSettings): String {
    return "${appSettings.baseUrl ?: buildBaseUrl(ctx)}$CALLBACK_PATH"
}

private fun processGoogleUser(call: ApplicationCall, payload: GoogleIdToken.Payload, plainSpecsDir: File, mode: CacheDirStrategy, appSettings: AppSettings) {
    // The email is the user id and the key for the cache directory; the display name falls back to
    // "Unknown user" when the token lacks it.
    val userName = payload["name"]?.toString() ?: "Unknown user"
    val userId = payload.email

    val cacheDir = mode.resolve(base = plainSpecsDir, key = userId)

    createSession(call, mode, userName, userId, cacheDir.canonicalPath, appSettings)
}

/**
 * The session cookie is set first, then the same session id is registered with the user's name, id
 * and canonical cache path.
 */
fun createSession(call: ApplicationCall, mode: CacheDirStrategy, userName: String, userId: String, cacheDirPath: String, appSettings: AppSettings) {
    val session = RalraroSession()
    call.sessions.set(session)
    SessionRegistry.addSession(mode, session.id, userName, userId, cacheDirPath, appSettings)
}

private fun buildBaseUrl(ctx: PipelineContext<Unit, ApplicationCall>): String {
    val call = ctx.context

    // Uses the local end of the connection, so behind a proxy this may differ from what the
    // browser sees; a configured baseUrl avoids that.
    val scheme = call.request.local.scheme
    val host = call.request.local.serverHost
    val port = call.request.local.serverPort

    // Ports 80 and 443 are left out of the URL
    val portPart = when (port) {
        80, 443 -> ""
        else -> ":$port"
    }

    return "$scheme://$host$portPart"
}

// Creates the user's working directory in hosted mode, seeded from the template directory
fun createWorkingDirectory(appSettings: AppSettings, plainSpecsDir: File, userId: String) {
    val templateDirPath = appSettings.templateDir

    // Only hosted mode with a configured template directory creates anything; all other cases
    // leave the directory to be resolved elsewhere.
    if (appSettings.runningMode != CacheDirStrategy.hosted || templateDirPath == null) {
        return
    }

    val workingDir = appSettings.runningMode.resolve(base = plainSpecsDir, key = userId)

    // An existing directory is kept as is, so a returning user's files are never overwritten by
    // the template.
    if (workingDir.exists()) {
        logger.debug("Working directory already exists for user $userId at ${workingDir.absolutePath}")
        return
    }

    workingDir.mkdirs()

    val templateDir = File(templateDirPath)
    if (workingDir.listFiles().isNullOrEmpty() && templateDir.exists() && templateDir.isDirectory) {
        templateDir.copyRecursively(workingDir)
        logger.debug("Copied template directory from $templateDirPath to ${workingDir.absolutePath}")
    } else {
        logger.debug("Template directory $templateDirPath does not exist or is not a directory")
    }

    logger.debug("Created working directory for user $userId at ${workingDir.absolutePath}")
}

/**
 * Removes the resolved directory itself along with everything under it, not only its contents.
 */
fun clearWorkingDirectory(appSettings: AppSettings, plainSpecsDir: File, userId: String) {
    val workingDir = appSettings.runningMode.resolve(base = plainSpecsDir, key = userId)
    if (workingDir.exists() && workingDir.isDirectory) {
        workingDir.deleteRecursively()
        logger.debug("Cleared contents of working directory for user $userId at ${workingDir.absolutePath}")
    } else {
        logger.debug("Working directory does not exist at ${workingDir.absolutePath}")
    }
}

private fun Route.registerGoogleRoute(appSettings: AppSettings) {
    get {
        val callbackUrl = buildCallbackUrl(this, appSettings)
        val oauthHelper = GoogleOAuthHelper(
            AppSettings.googleAuthClientId,
            AppSettings.googleAuthClientSecret,
            callbackUrl
        )
        // The browser keeps the state, and the callback takes only a code that comes back with it
        val state = UUID.randomUUID().toString()
        call.response.cookies.append(Cookie(OAUTH_STATE_COOKIE, state, path = "/auth", httpOnly = true))
        val authorizationUrl = oauthHelper.buildAuthorizationUrl(state)
        call.respondRedirect(authorizationUrl)
    }
}

private fun Route.registerCallbackRoute(appSettings: AppSettings, plainSpecsDir: File) {
    get {
        val oauthHelper = GoogleOAuthHelper(
            AppSettings.googleAuthClientId,
            AppSettings.googleAuthClientSecret,
            buildCallbackUrl(this, appSettings)
        )
        // Both a missing code and a state that is absent or differs from the cookie end in
        // BadRequestException before any token exchange.
        val code = call.request.queryParameters["code"] ?: throw BadRequestException("Missing authorization code")
        val state = call.request.queryParameters["state"]
        if (state == null || state != call.request.cookies[OAUTH_STATE_COOKIE]) throw BadRequestException("Invalid authorization state")
        val tokenResponse = oauthHelper.exchangeCode(code)
        val idToken = tokenResponse.parseIdToken()
        val payload = idToken.payload

        // Runs before processGoogleUser, so in hosted mode the template is already copied when the
        // session points at the directory.
        createWorkingDirectory(appSettings, plainSpecsDir, payload.email)
        processGoogleUser(this.call, payload, plainSpecsDir, appSettings.runningMode, appSettings)

        // Redirect to the studio page
        call.respondRedirect("/_ralraro/studio")
    }
}

private fun Route.registerLoginRoute(appSettings: AppSettings) {
    get {
        // Local mode has no sign-in, so the login page is skipped.
        if(appSettings.runningMode == CacheDirStrategy.local) {
            call.respondRedirect("/_ralraro/studio")
            return@get
        }

        // Serve the login page
        val resource = this.call.resolveResource("studio/login.html")

        if (resource != null) {
            call.respond(resource)
        } else {
            call.respondText("Not found", status = HttpStatusCode.NotFound)
        }
    }
}

private fun Route.registerLogoutRoute(appSettings: AppSettings) {
    get {
        if(appSettings.runningMode == CacheDirStrategy.local) {
            call.respondRedirect("/_ralraro/studio")
            return@get
        }

        // Closing the registry entry first means a reused cookie is rejected. Clearing the cookie
        // then sends the studio redirect back through interceptRequest to the login page.
        val sessionId = CallIdentity.findSessionId(call)

        if(sessionId != null)
            SessionRegistry.closeSession(sessionId)

        // Clear the session
        call.sessions.clear<RalraroSession>()

        // Redirect to the studio page
        call.respondRedirect("/_ralraro/studio")
    }
}
