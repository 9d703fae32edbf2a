package hydraulic.conveyor.app

import dev.hydraulic.types.machines.Machine
import hydraulic.utils.error.UserError
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import org.junit.jupiter.api.io.TempDir
import java.nio.file.Path
import kotlin.io.path.createDirectories
import kotlin.io.path.isDirectory
import kotlin.io.path.isRegularFile
import kotlin.io.path.writeText

class MakeTest {
    @TempDir
    lateinit var dir: Path

    private fun project(): Path {
        val project = dir.resolve("hello").createDirectories()
        project.resolve("hello.sh").writeText("#!/bin/sh\necho hello\n")
        project.resolve("conveyor.conf").writeText(helloConf("http://localhost:8000/", """
            machines = [ ${Machine.current()}, windows.amd64 ]
            inputs = [ hello.sh ]
            windows.sign = false
        """))
        return project
    }

    @Test
    fun `make stops at the licence check`() {
        val project = project()
        val server = ProcessBuilder("java", Path.of("stubs/LicenseServer.java").toAbsolutePath().toString(), "0").redirectErrorStream(true).start()
        try {
            val port = server.inputStream.bufferedReader().readLine().substringAfterLast(':').trim('/')
            val (code, out) = runConveyor("make", "site", dir = project,
                env = mapOf("HOME" to dir.toString(), "CONVEYOR_OPTS" to "-Dconveyor.license-server=http://127.0.0.1:$port/"))
            assertEquals(1, code, out)
            assertTrue(out.contains("The licence check failed: No licence can be granted"), out)
        } finally {
            server.destroy()
        }
    }

    @Test
    fun `behind the check make builds tasks into the output folder`() {
        val conveyor = Conveyor().also { it.configFile = project().resolve("conveyor.conf") }
        // Relative, as make's default output folder is: the result lands under the folder the JVM runs in.
        val out = Path.of("").toAbsolutePath().relativize(dir.resolve("output"))
        val unknown = assertThrows<UserError> { conveyor.makeAfterAuth(conveyor.config, "frobnicate", out) }
        assertTrue(unknown.message!!.contains("• site"), unknown.message)
        val disabled = assertThrows<UserError> { conveyor.makeAfterAuth(conveyor.config, "windows-msix", out) }
        assertTrue(disabled.message!!.contains("app.windows.sign"), disabled.message)
        assertTrue(conveyor.makeAfterAuth(conveyor.config, "linux-tarball", out).isRegularFile())
        assertTrue(conveyor.makeAfterAuth(conveyor.config, "linux-tarball-contents", out).resolve("hello-1.0.0/hello.sh").isRegularFile())
    }
}
