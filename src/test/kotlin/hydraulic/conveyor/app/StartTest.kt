package hydraulic.conveyor.app

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNotEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import java.nio.file.Path

/** Runs `./conveyor` as a user would. */
fun runConveyor(vararg args: String, dir: Path = Path.of("."), env: Map<String, String> = emptyMap()): Pair<Int, String> {
    val script = Path.of("conveyor").toAbsolutePath().toString()
    val process = ProcessBuilder(script, *args).directory(dir.toFile()).redirectErrorStream(true)
        .also { it.environment().putAll(env) }.start()
    val output = process.inputStream.readAllBytes().decodeToString()
    return process.waitFor() to output
}

/** Starts a stand-in from stubs/ with the test classpath; returns it and the URL it prints first (after "Listening on "). */
fun startStandIn(vararg args: String): Pair<Process, String> {
    val process = ProcessBuilder("java", "-cp", System.getProperty("java.class.path"), *args).redirectError(ProcessBuilder.Redirect.INHERIT).start()
    return process to process.inputStream.bufferedReader().readLine().substringAfter("Listening on ").trim()
}

/** The test app's `conveyor.conf`: its names, version, site and the all-zero root key, then [more] keys inside `app`. */
fun helloConf(baseURL: String, more: String) = """
    |app {
    |  display-name = Hello
    |  fsname = hello
    |  version = 1.0.0
    |  site.base-url = "$baseURL"
    |  signing-key = "0000000000000000000000000000000000000000000000000000000000000000/2022-01-14T17:49:47+01:00"
    |""".trimMargin() + more.trimIndent() + "\n}\n"

class StartTest {
    @Test
    fun `the start script prints the version and refuses an unknown command`() {
        val (code, out) = runConveyor("--version")
        assertEquals(0, code, out)
        assertTrue(out.contains("Hydraulic Conveyor ${ConveyorApplication.metadata.version}"), out)
        assertNotEquals("unknown", ConveyorApplication.metadata.version)

        val (badCode, badOut) = runConveyor("frobnicate")
        assertNotEquals(0, badCode)
        assertTrue(badOut.contains("Unmatched argument at index 0: 'frobnicate'"), badOut)
    }
}
