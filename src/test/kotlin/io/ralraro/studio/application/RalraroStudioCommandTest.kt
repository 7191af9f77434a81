/*
 * Tests the studio subcommand by mounting it under StudioCli, running it with arguments and
 * capturing what it prints to stdout. A recording BootStudio stands in for the real start, so the
 * tests can check which directory, host and port reached startStudio. The port test instead uses
 * the default constructor together with a socket that already holds the port.
 */
package io.ralraro.studio.application

import picocli.CommandLine
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.PrintStream
import java.net.InetAddress
import java.net.ServerSocket
import java.nio.file.Files
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

class RalraroStudioCommandTest {
    /**
     * Records each startStudio call and does nothing on preload.
     */
    private class RecordingBoot : BootStudio {
        val started = mutableListOf<Triple<File, String, Int>>()
        override fun preloadContracts(specDir: File) {}
        override fun startStudio(specDir: File, host: String, port: Int) { started.add(Triple(specDir, host, port)) }
    }

    private fun run(command: RalraroStudioCommand, vararg args: String): Pair<Int, String> {
        val out = ByteArrayOutputStream()
        val previous = System.out
        // stdout is swapped only for this run and restored in finally, even if execute throws. The
        // FATAL messages are read from this capture.
        System.setOut(PrintStream(out, true))
        try {
            val commandLine = CommandLine(StudioCli())
            commandLine.addSubcommand(command)
            // "studio" selects the added subcommand by its name.
            return commandLine.execute("studio", *args) to out.toString()
        } finally {
            System.setOut(previous)
        }
    }

    @Test
    fun `starts on an existing directory with the given host and port`() {
        val boot = RecordingBoot()
        val dir = Files.createTempDirectory("specs").toFile()
        val (code, _) = run(RalraroStudioCommand(boot), "--specs-dir", dir.path, "--host", "127.0.0.1", "--port", "9123")
        assertEquals(0, code)
        assertEquals(listOf(Triple(dir, "127.0.0.1", 9123)), boot.started)
    }

    @Test
    fun `a missing directory or a file is fatal`() {
        val boot = RecordingBoot()
        val (missing, missingOut) = run(RalraroStudioCommand(boot), "--specs-dir", "/no/such/dir")
        assertEquals(1, missing)
        assertTrue(missingOut.contains("FATAL: The specified specification directory does not exist"))
        val file = Files.createTempFile("spec", ".yaml").toFile()
        val (notDir, notDirOut) = run(RalraroStudioCommand(boot), "--specs-dir", file.path)
        assertEquals(1, notDir)
        assertTrue(notDirOut.contains("FATAL: The specified spec directory is not a directory"))
        // Neither rejected directory reached startStudio.
        assertTrue(boot.started.isEmpty())
    }

    @Test
    fun `a port in use fails the start`() {
        val dir = Files.createTempDirectory("specs").toFile()
        // The socket stays bound for the whole run, so the studio cannot bind that port and exits
        // with 1.
        ServerSocket(0, 50, InetAddress.getByName("127.0.0.1")).use { taken ->
            val (code, _) = run(RalraroStudioCommand(), "--specs-dir", dir.path, "--host", "127.0.0.1", "--port", taken.localPort.toString())
            assertEquals(1, code)
        }
    }
}
