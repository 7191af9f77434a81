/*
 * Keeps a process-wide map from session id to SessionDetails, each wrapping a StudioSession built
 * from a working directory and the config file path resolved from it. Sessions enter through
 * addSession or addLocalSession, are looked up by id, and leave through closeSession or
 * removeExpiredSessions, which both go through removeSession. The remaining functions loop over
 * every stored session, either emitting StudioEvents through its message sender or passing a
 * timeout to its mock servers and proxy controller.
 */
package io.ralraro.studio.internal.core.studio.session

import io.ralraro.core.getConfigFilePath
import io.ralraro.studio.internal.core.studio.StudioSession
import io.ralraro.studio.internal.core.studio.cache.CacheDirStrategy
import io.ralraro.studio.internal.core.studio.config.MockServerManager
import io.ralraro.studio.internal.core.studio.events.EventType
import io.ralraro.studio.internal.core.studio.events.StudioEvent
import io.ralraro.studio.internal.settings.AppSettings
import java.io.File
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

object SessionRegistry {
    /**
     * A ConcurrentHashMap lets callers on different threads add, look up and remove sessions
     * without external locking.
     */
    private val sessions = ConcurrentHashMap<String, SessionDetails>()

    fun addSession(
        strategy: CacheDirStrategy,
        sessionId: String,
        label: String,
        owner: String,
        workingDirectory: String,
        settings: AppSettings,
    ) {
        // The config path is derived from the working directory by getConfigFilePath, and both are
        // handed to the session.
        val resolvedPath = resolveConfigPath(workingDirectory)
        val session = StudioSession(sessionId, strategy, workingDirectory, resolvedPath, settings)
        sessions[sessionId] = SessionDetails(sessionId, label, owner, session)
    }

    /**
     * An unknown id raises a plain Exception rather than returning null.
     */
    fun getSession(sessionId: String): StudioSession {
        val sessionDetails = sessions[sessionId] ?: throw Exception("Session not found")
        return sessionDetails.services
    }

    suspend fun keepAliveAll() {
        sessions.values.forEach {
            // A fresh UUID is made for each session, so no two keep-alive events in one pass share
            // an id.
            val id = UUID.randomUUID().toString()
            val event = StudioEvent(id, EventType.DATA, ": keep-alive")
            it.services.messageSender.emit(it.sessionId, event)
        }
    }

    suspend fun broadcast(event: StudioEvent) {
        // Every session receives the same event instance, and the sessions are handled one after
        // another because emit suspends.
        sessions.values.forEach { it.services.messageSender.emit(it.sessionId, event) }
    }

    fun closeAll() = sessions.values.forEach { it.services.close() }

    fun getSessionInfo(sessionId: String): SessionInfo {
        // The stored SessionDetails is returned typed as SessionInfo.
        return sessions[sessionId] ?: throw Exception("Session not found")
    }

    fun addLocalSession(sessionId: String, file: File, settings: AppSettings) {
        // isSessionAvailable is true only when the id is absent, so an id already in use leaves
        // the existing session untouched and this call returns without doing anything.
        if(!isSessionAvailable(sessionId)) return

        // The canonical form resolves relative segments and symbolic links, so the working
        // directory and the config lookup both use one absolute path.
        val canonicalPath = file.canonicalPath
        val resolvedPath = resolveConfigPath(canonicalPath)
        val session =
            StudioSession(
                sessionId,
                CacheDirStrategy.local,
                canonicalPath,
                resolvedPath,
                settings,
            )
        sessions[sessionId] =
            SessionDetails(
                sessionId = sessionId,
                name = "",
                userIdentifier = SessionDefaults.LOCAL_USER,
                services = session,
            )
    }

    fun isSessionAvailable(sessionId: String): Boolean = sessions[sessionId] == null

    fun expireSession(sessionId: String) {
        // Unknown ids are ignored here and in cancelIdleTimer, unlike closeSession, which throws.
        val sessionInfo = sessions[sessionId] ?: return
        // Passes DEFAULT_TIMEOUT, which is zero, to the session's mock servers.
        setIdleTimeout(sessionInfo, SessionDefaults.DEFAULT_TIMEOUT)
    }

    fun cancelIdleTimer(sessionId: String) {
        val sessionInfo = sessions[sessionId] ?: return
        // Only the proxy controller receives the timeout here, and the mock servers are not
        // called.
        sessionInfo.services.proxyController.stopIfTimedOut(SessionDefaults.DEFAULT_TIMEOUT)
    }

    fun closeSession(sessionId: String) {
        val sessionInfo = sessions[sessionId]
        if (sessionInfo == null) {
            throw Exception("Session not found: $sessionId")
        }
        removeSession(sessionInfo, sessionId)
    }

    private fun resolveConfigPath(configPath: String): String = getConfigFilePath(configPath)

    fun setIdleTimeoutForAll(timeout: Long) {
        // Each session's mock servers receive the same timeout, with a new MockServerManager built
        // for each session.
        sessions.values.forEach { setIdleTimeout(it, timeout) }
    }

    fun setTimerForAll(timeout: Long) {
        sessions.values.forEach { it.services.proxyController.stopIfTimedOut(timeout) }
    }

    fun removeExpiredSessions(timeout: Long) {
        // filter collects the expired entries into a list first, so the removals run only after
        // the scan of the map has finished, and isExpired decides expiry against the given
        // timeout.
        sessions.entries.filter { (_, sessionInfo) -> sessionInfo.isExpired(timeout) }.forEach {
            (sessionId, sessionInfo) ->
            removeSession(sessionInfo, sessionId)
        }
    }

    /**
     * Both timers are reset to DEFAULT_TIMEOUT before the session is closed and dropped from the
     * map, so neither the idle timer nor the proxy controller timer keeps running against a closed
     * session.
     */
    private fun removeSession(sessionInfo: SessionDetails, sessionId: String) {
        setIdleTimeout(sessionInfo, SessionDefaults.DEFAULT_TIMEOUT)
        sessionInfo.services.proxyController.stopIfTimedOut(SessionDefaults.DEFAULT_TIMEOUT)
        sessionInfo.services.close()
        sessions.remove(sessionId)
    }

    /**
     * A new MockServerManager is built on every call from the session's services and id, and the
     * registry keeps no reference to it.
     */
    private fun setIdleTimeout(sessionInfo: SessionDetails, timeout: Long) =
        MockServerManager(sessionInfo.services, sessionInfo.sessionId).stopExpiredServers(timeout)
}
