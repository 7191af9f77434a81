/*
 * Serves the Studio web app on an embedded Netty engine whose lifetime matches this object. The
 * init block probes the port, registers the license listener, starts the engine without blocking
 * and prints the Studio URL. close deregisters the listener, closes every session and then stops
 * the engine. Routes and plugins come from CallIdentity.configureStudio.
 */
package io.ralraro.studio.internal.core.studio

import io.ktor.server.application.Application
import io.ktor.server.engine.embeddedServer
import io.ktor.server.netty.Netty
import io.ktor.server.netty.NettyApplicationEngine
import io.ralraro.license.core.LicenseResolver
import io.ralraro.studio.internal.core.studio.license.LicenseThresholdListener
import io.ralraro.studio.internal.core.studio.session.SessionRegistry
import io.ralraro.studio.internal.core.studio.spec.resolveServerHost
import io.ralraro.studio.internal.settings.AppSettings

import java.io.Closeable
import java.io.File
import java.io.IOException
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket

internal class StudioServer(
    specDir: File,
    settings: AppSettings,
    host: String = DEFAULT_HOST,
    port: Int = DEFAULT_PORT
) : Closeable {
    private val engine: NettyApplicationEngine =
        embeddedServer(Netty, port = port, host = host) {
            configureApplication(specDir, settings, this)
        }
    private val licenseListener = LicenseThresholdListener()

    init {
        // Runs before the listener is registered and the engine is started, so a busy port throws
        // with nothing yet to undo.
        checkPortAvailable(host, port)
        LicenseResolver.registerUtilizationListener(licenseListener)
        engine.start(wait = false)
        val shownHost = if (host == "0.0.0.0") LOCAL_HOST else host
        println()
        println("Ralraro Studio is running on http://${resolveServerHost(shownHost)}:${port}/_ralraro/studio, press Ctrl+C to stop")
    }

    override fun close() {
        LicenseResolver.deregisterUtilizationListener(licenseListener)
        println("Stopping Studio Services...")
        SessionRegistry.closeAll()
        println("Stopping Ralraro Studio...")
        // Sessions are already closed at this point; the engine then gets 5000 ms of grace and at
        // most 5000 ms in total to stop.
        engine.stop(5_000, 5_000)
    }

    // Binds a throwaway socket to fail early when the port is taken on the host.
    private fun checkPortAvailable(host: String, port: Int) {
        try {
            val address = InetAddress.getByName(host)
            // reuseAddress lets the engine bind right after this probe socket, closed by use,
            // releases the port.
            ServerSocket().use { socket ->
                socket.reuseAddress = true
                socket.bind(InetSocketAddress(address, port))
            }
        } catch (e: IOException) {
            throw Exception("Port $port is already in use on host $host", e)
        }
    }

    private fun configureApplication(
        specDir: File,
        settings: AppSettings,
        app: Application
    ) = CallIdentity.configureStudio(app, specDir, settings)

    companion object {
        const val DEFAULT_PORT = 9000
        const val DEFAULT_HOST = "0.0.0.0"
        const val LOCAL_HOST = "localhost"
    }
}
