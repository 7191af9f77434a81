/*
 * Runs an Arazzo workflow mock for one session config. beforeStart passes the host, the configured
 * port, the config's servers as specs, and coverage tags to a top-level settings call that takes
 * no mock instance. createServer then builds the mock from the spec file with this server's
 * listener and starts it before returning, and closeServer closes it. The tags come from the
 * product name and the session's user identifier.
 */
package io.ralraro.studio.internal.core.studio.mock

import io.ralraro.arazzo.external.WorkflowMock
import io.ralraro.arazzo.external.setWorkflowMockSettings
import io.ralraro.studio.internal.core.studio.events.EventPublisher
import io.ralraro.studio.internal.core.studio.events.FileStore
import io.ralraro.studio.internal.core.studio.events.SessionFileWatcher
import io.ralraro.studio.internal.core.studio.config.ArazzoApiConfig
import io.ralraro.studio.internal.core.studio.mock.listener.ApiCoverageListener
import io.ralraro.studio.internal.core.studio.mock.listener.WorkflowMockListener
import io.ralraro.studio.internal.core.studio.session.SessionDefaults
import io.ralraro.studio.internal.core.studio.session.SessionRegistry
import io.ralraro.studio.internal.settings.AppSettings

class WorkflowMockServer(
    name: String,
    config: ArazzoApiConfig,
    listener: WorkflowMockListener,
    coverageListener: ApiCoverageListener,
    eventPublisher: EventPublisher,
    fileStore: FileStore,
    fileWatcher: SessionFileWatcher,
    channelKey: String,
    configPath: String,
) : AbstractMockServer<WorkflowMock, ArazzoApiConfig, WorkflowMockListener>(
    name,
    config,
    listener,
    channelKey,
    eventPublisher,
    coverageListener,
    fileStore,
    fileWatcher,
    configPath = configPath,
) {
    override fun beforeStart() {
        val source = AppSettings.productName
        // Trimmed so that an identifier made only of whitespace is removed by the blank filter
        // below.
        val clientIdentity = SessionRegistry.getSessionInfo(channelKey).userIdentifier.trim()
        setWorkflowMockSettings(
            host = ANY_HOST,
            port = config.port,
            specs = config.servers,
            coverageTags = listOf(source, clientIdentity)
                .filter { it.isNotBlank() && it != SessionDefaults.LOCAL_USER }
                .toSet(),
        )
    }

    override fun createServer(): WorkflowMock {
        // The second argument is null, and the listener list holds only this server's listener.
        return WorkflowMock(
            config.specFile,
            null,
            listOf(listener),
        ).also { mock ->
            mock.start()
        }
    }

    override fun closeServer(server: WorkflowMock) {
        server.close()
    }

    /**
     * Base URL carries the configured port, where the mock listens.
     */
    override fun getBaseUrl(): String = "http://0.0.0.0:${config.port}"
}
