/*
 * Tests the task graph: task names, unavailable dependencies and caching across builds. Inputs and
 * Merge add an entry to the shared built list each time their build runs, so a test can see which
 * tasks really ran. Disabled reports itself disabled by configuration and throws if it is ever
 * built. The cache test makes a new BasicBuild for each run but keeps the same cache directory, so
 * later runs can reuse earlier results.
 */
package hydraulic.factory

import com.typesafe.config.ConfigFactory
import hydraulic.diskcache.DiskCache
import hydraulic.factory.builds.BasicBuild
import hydraulic.factory.builds.Build
import hydraulic.factory.builds.runTask
import hydraulic.factory.config.AbstractLayoutTreeTask
import hydraulic.factory.config.InputDefinition
import hydraulic.factory.tasks.BuildTask
import hydraulic.factory.tasks.OptionalDependency
import hydraulic.factory.tasks.cached.CachedTreeTask
import hydraulic.shell.Shell
import hydraulic.utils.error.UserError
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.nio.file.Path
import kotlin.io.path.createDirectories
import kotlin.io.path.listDirectoryEntries
import kotlin.io.path.name
import kotlin.io.path.readText
import kotlin.io.path.writeText
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertNotNull
import kotlin.test.assertNull
import kotlin.test.assertSame
import kotlin.test.assertTrue

class TaskGraphTest {
    private val built = ArrayList<String>()

    /** Imports the `inputs` of [conf], like the app's configured inputs. */
    private inner class Inputs(build: Build, private val conf: String) : AbstractLayoutTreeTask(build) {
        // Reads the inputs list from the HOCON string, the same way the app reads its configured
        // inputs.
        override fun calculateImports() = importFromInputDefinitions(InputDefinition.fromConfig("inputs", ConfigFactory.parseString(conf)))
        // Records its own config string, so each Inputs shows up in built under its config.
        override fun build(shell: Shell) { built += conf; super.build(shell) }
    }

    private class Disabled : BuildTask {
        override val unavailability get() = BuildTask.DisabledByConfiguration("app.example")
        override fun build(shell: Shell) = error("Disabled tasks don't build")
    }

    /** Merges its inputs; the optional one only if it's available. */
    private inner class Merge(build: Build, val first: BuildTask, @OptionalDependency var second: BuildTask?) : CachedTreeTask(build) {
        override val cacheKey get() = "Merge"
        override val unavailability: BuildTask.Unavailable? get() = null   // doesn't ask its dependencies
        override fun build(shell: Shell) {
            built += "merge"
            // Copies each input's result into the working directory; the cast assumes Inputs, and
            // a dropped optional dependency is null and skipped.
            for (task in listOfNotNull(first, second)) shell.cp((task as Inputs).result, ".")
        }
    }

    private class WindowsMSIXTask : BuildTask {
        override fun build(shell: Shell) {}
    }

    @Test
    fun `task names are the kebab-cased class name, with the display label where several tasks share one`(@TempDir dir: Path) {
        val plain = WindowsMSIXTask()
        // Same class as plain, told apart only by the display label.
        val arm = WindowsMSIXTask().apply { extraData["display-label"] = "for ARM" }
        val build = BasicBuild(dir, DiskCache(dir)) { listOf(plain, arm, Disabled()) }
        assertSame(plain, build.taskByName("windows-msix"))
        // The label "for ARM" becomes the suffix "-arm".
        assertSame(arm, build.taskByName("windows-msix-arm"))
        // An unknown name fails with a message listing the names that exist.
        assertTrue("windows-msix-arm" in assertFailsWith<UserError> { build.taskByName("msix") }.message!!)
        // A disabled task can still be looked up by name.
        assertNotNull(build.taskByNameOrNull("disabled"))
    }

    @Test
    fun `unavailable dependencies are dropped when optional and make required ones' dependents unavailable`(@TempDir dir: Path) {
        dir.resolve("a.txt").writeText("a")
        val build = BasicBuild(dir, DiskCache(dir.resolve("cache"))) { emptyList() }
        // The optional second input is disabled; after the run it has been set to null, and only
        // the first input's file is merged.
        val merge = Merge(build, Inputs(build, "inputs = [ a.txt ]"), Disabled())
        runTask(merge)
        assertNull(merge.second)
        assertEquals(listOf("a.txt"), merge.result.listDirectoryEntries().map { it.name })

        // When a required dependency is disabled, the dependent task fails, and the error names
        // the setting that disabled it.
        val error = assertFailsWith<UserError> { runTask(Merge(build, Disabled(), null)) }
        assertTrue("app.example" in error.message!!, error.message)
    }

    @Test
    fun `a second build reuses the cache and an input change rebuilds only what it reaches`(@TempDir dir: Path) {
        val src = dir.resolve("src").createDirectories()
        src.resolve("keep.txt").writeText("1")
        src.resolve("skip.tmp").writeText("x")
        dir.resolve("other.txt").writeText("other")
        // The remap rule leaves out *.tmp files and puts the rest under app.
        val aConf = """inputs = [ { from = src, to = app, remap = [ "-*.tmp" ] } ]"""
        val bConf = "inputs = [ other.txt ]"
        // Each call makes a fresh BasicBuild, but all of them share one cache directory, so reuse
        // has to come from the disk cache.
        fun make(): Path {
            val build = BasicBuild(dir, DiskCache(dir.resolve("cache"))) { emptyList() }
            return runTask(Merge(build, Inputs(build, aConf), Inputs(build, bConf)))!!
        }

        val first = make()
        // The first run builds both inputs and the merge.
        assertEquals(setOf(aConf, bConf, "merge"), built.toSet())
        assertEquals(listOf("app", "other.txt"), first.listDirectoryEntries().map { it.name }.sorted())
        assertEquals(listOf("keep.txt"), first.resolve("app").listDirectoryEntries().map { it.name })

        built.clear()
        // With nothing changed, the second run gives the same path and runs no task.
        assertEquals(first, make())
        assertEquals(emptyList(), built)

        src.resolve("keep.txt").writeText("2")
        val second = make()
        assertEquals(setOf(aConf, "merge"), built.toSet())
        assertEquals("2", second.resolve("app/keep.txt").readText())
    }
}
