/*
 * Builds a project from a minimal config with a libs folder and an installed JDK 17 as Linux
 * inputs, then runs two tasks on the same build. The configured-inputs import must drop the files
 * that a "-" remap rule matches. The JDK-inputs task must still recognise the Java version after
 * most JDK folders are remapped away.
 */
package hydraulic.conveyor.tasks

import dev.hydraulic.types.machines.Machine
import hydraulic.conveyor.app.Conveyor
import hydraulic.conveyor.app.ConveyorBuild
import hydraulic.conveyor.config.views.AppConfig
import hydraulic.conveyor.tasks.jvm.JDKInputsTask
import hydraulic.diskcache.DiskCache
import hydraulic.factory.builds.BasicBuild
import hydraulic.factory.builds.runTask
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import picocli.CommandLine
import java.nio.file.Files
import java.nio.file.Path
import kotlin.io.path.createDirectories
import kotlin.io.path.listDirectoryEntries
import kotlin.io.path.name
import kotlin.io.path.writeText
import kotlin.test.assertEquals
import kotlin.test.assertTrue

class ConfiguredInputsTest {
    @Test
    fun `configured inputs are imported with their remap rules and the imported JDK is detected`(@TempDir dir: Path) {
        val libs = dir.resolve("libs").createDirectories()
        for (name in listOf("app.jar", "lib.jar", "notes.tmp")) libs.resolve(name).writeText(name)
        // Takes the first installed directory that matches the glob; if there is none, first()
        // throws and the test fails before any config is written.
        val jdkHome = Files.newDirectoryStream(Path.of("/usr/lib/jvm"), "java-17-openjdk-*").use { it.first() }
        val conf = dir.resolve("conveyor.conf").apply { writeText(AppConfig.MINIMAL_CONFIG + """
            app.inputs = [ { from = libs, remap = [ "-*.tmp" ] } ]
            app.jvm.linux.amd64.glibc.inputs = [ { from = "$jdkHome", remap = [ "-lib/**", "-jmods/**", "-legal/**", "-man/**", "-docs/**", "-include/**" ] } ]
        """) }
        val appConfig = Conveyor().also { CommandLine(it).parseArgs("-f", conf.toString()) }.config
        // The disk cache sits inside the temporary directory, so each run starts with an empty
        // cache.
        val build = ConveyorBuild(BasicBuild(dir, DiskCache(dir.resolve("cache"))) { emptyList() }, appConfig)

        val inputs = BaseConfiguredInputsTask(build, appConfig, Machine.LINUX_AMD64)
        runTask(inputs)
        // notes.tmp is missing because the "-*.tmp" rule excludes it; sorting makes the check
        // independent of directory listing order.
        assertEquals(listOf("app.jar", "lib.jar"), inputs.result.listDirectoryEntries().map { it.name }.sorted())
        assertTrue(inputs.jarFilesWereImported)

        val jdkInputs = JDKInputsTask(build, Machine.LINUX_AMD64, appConfig)
        runTask(jdkInputs)
        assertEquals(17, jdkInputs.detectedJDK!!.javaVersion.feature())
    }
}
