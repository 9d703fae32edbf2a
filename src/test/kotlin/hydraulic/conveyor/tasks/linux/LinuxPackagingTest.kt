/*
 * Exercises the Linux packaging tasks end to end against DownloadMirrorStub, which this class
 * starts and stops around all its tests and which SiteTest also uses. One test compiles and jars a
 * small Java program, builds it with the running JDK and checks the intermediate task folders, the
 * launcher output, the tarball, the deb control file and an apt repository verified with gpgv. The
 * other packages a copied dpkg-deb binary and checks the deb's dependencies and conffiles. Helpers
 * write the config, run commands and read files out of a deb's inner tars.
 */
package hydraulic.conveyor.tasks.linux

import hydraulic.conveyor.app.helloConf
import hydraulic.conveyor.app.startStandIn
import dev.hydraulic.types.machines.Machine
import hydraulic.conveyor.app.Conveyor
import org.apache.commons.compress.archivers.ar.ArArchiveInputStream
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream
import org.apache.commons.compress.compressors.CompressorStreamFactory
import org.bouncycastle.bcpg.ArmoredInputStream
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.io.ByteArrayInputStream
import java.nio.file.Path
import java.util.spi.ToolProvider
import javax.tools.ToolProvider as JavaTools
import kotlin.io.path.copyTo
import kotlin.io.path.createDirectories
import kotlin.io.path.inputStream
import kotlin.io.path.isDirectory
import kotlin.io.path.isRegularFile
import kotlin.io.path.listDirectoryEntries
import kotlin.io.path.name
import kotlin.io.path.readText
import kotlin.io.path.writeBytes
import kotlin.io.path.writeText
import kotlin.test.assertEquals
import kotlin.test.assertTrue

/** The Linux jobs behind the licence check, for a JVM app and a native one, with the linker JDK and the Contents index from stubs/DownloadMirror.java. */
/** Runs stubs/DownloadMirror.java with the linker JDK and Contents index hosts pointed at it, for a test class. */
object DownloadMirrorStub {
    /**
     * Set by start(); calling stop() first throws, because the lateinit field is not yet
     * initialised.
     */
    private lateinit var mirror: Process

    fun start() {
        val (process, url) = startStandIn("stubs/DownloadMirror.java", "0")
        mirror = process
        System.setProperty("conveyor.linker-jdk-api", "${url}adoptium/")
        System.setProperty("conveyor.ubuntu-archive", "${url}ubuntu/")
    }

    fun stop() {
        mirror.destroy()
        System.clearProperty("conveyor.linker-jdk-api")
        System.clearProperty("conveyor.ubuntu-archive")
    }
}

class LinuxPackagingTest {
    companion object {
        @JvmStatic @BeforeAll
        fun startMirror() = DownloadMirrorStub.start()

        @JvmStatic @AfterAll
        fun stopMirror() = DownloadMirrorStub.stop()
    }

    @TempDir
    lateinit var dir: Path

    /**
     * Writes a config for the current machine only, with the given inputs; extra is appended as
     * given, so callers trim any indentation themselves.
     */
    private fun conveyor(extra: String, vararg inputs: String): Conveyor {
        val project = dir.resolve("hello").createDirectories()
        project.resolve("conveyor.conf").writeText(helloConf("http://localhost:8000/", """
            machines = [ ${Machine.current()} ]
            inputs = [ ${inputs.joinToString()} ]
        """) + extra)
        return Conveyor().also { it.configFile = project.resolve("conveyor.conf") }
    }

    /**
     * Every task writes to the same output folder under the temporary directory.
     */
    private fun Conveyor.make(task: String): Path = makeAfterAuth(config, task, dir.resolve("output"))

    private fun run(vararg cmd: String): String {
        // Merges standard error into the output and reads all of it before waitFor, so a chatty
        // command cannot stall on a full pipe; a non-zero exit fails the test with that output as
        // its message.
        val p = ProcessBuilder(*cmd).redirectErrorStream(true).start()
        val out = p.inputStream.readAllBytes().decodeToString()
        assertEquals(0, p.waitFor(), out)
        return out
    }

    /** The files of a tar inside a .deb, by name. */
    private fun debMember(deb: Path, prefix: String): Map<String, String> {
        // Walks the deb's ar members until one starts with prefix, such as control.tar or
        // data.tar; running out of members fails the test with an error.
        val ar = ArArchiveInputStream(deb.inputStream().buffered())
        while (true) {
            val entry = ar.nextEntry ?: error("no $prefix in $deb")
            if (!entry.name.startsWith(prefix)) continue
            // The compressor is detected from the member's bytes, so any compression
            // commons-compress recognises works; the detection needs mark support, which the
            // buffered stream provides.
            val tar = TarArchiveInputStream(CompressorStreamFactory().createCompressorInputStream(ar.readAllBytes().inputStream().buffered()))
            // Reads entries until nextEntry returns null, reading each file's contents right after
            // its header, and keys them by path without the leading ./.
            return generateSequence { tar.nextEntry }.filter { it.isFile }.associate { it.name.removePrefix("./") to tar.readAllBytes().decodeToString() }
        }
    }

    /**
     * Compiles Hello, which prints the Java feature version followed by its arguments joined with
     * commas, and packs it into hello.jar in the project folder. The app's JDK input is the JDK
     * running the test, so the expected text holds only when that JDK is Java 17.
     */
    @Test
    fun `a JVM app is linked, packaged as a tarball, a deb and an apt repository`() {
        val src = dir.resolve("src/hello/Hello.java").also { it.parent.createDirectories() }
        src.writeText("package hello; public class Hello { public static void main(String[] a) { System.out.println(\"Hello from \" + Runtime.version().feature() + String.join(\",\", a)); } }")
        JavaTools.getSystemJavaCompiler().run(null, null, null, "-d", dir.resolve("classes").toString(), src.toString())
        ToolProvider.findFirst("jar").get().run(System.out, System.err, "--create", "--file", dir.resolve("hello/hello.jar").also { it.parent.createDirectories() }.toString(), "-C", dir.resolve("classes").toString(), ".")
        val conveyor = conveyor("""
            app.jvm.gui = hello.Hello
            app.jvm.options = [ "-Xss2m" ]
            app.jvm.${Machine.current()}.inputs = [ "${System.getProperty("java.home")}" ]
        """.trimIndent(), "hello.jar")

        // Each intermediate JVM task must produce a folder.
        for (task in listOf("jdk-inputs", "linker-jdk", "processed-jars", "jvm", "dev-jdk"))
            assertTrue(conveyor.make(task).isDirectory(), task)
        // Example: feature 17 with arguments a and b prints "Hello from 17a,b".
        assertEquals("Hello from 17a,b\n", run(conveyor.make("linux-app").resolve("bin/hello").toString(), "a", "b"))

        val tarball = conveyor.make("linux-tarball")
        val unpacked = dir.resolve("unpacked").createDirectories()
        run("tar", "-xzf", tarball.toString(), "-C", unpacked.toString())
        // The tarball holds a single top-level folder with the launcher under bin.
        assertEquals("Hello from 17\n", run(unpacked.listDirectoryEntries().single().resolve("bin/hello").toString()))

        val control = debMember(conveyor.make("debian-package"), "control.tar")["control"]!!
        assertTrue(Regex("Depends: .*libc6").containsMatchIn(control), control)
        // Architecture must match what dpkg reports for this machine.
        assertTrue(control.endsWith("\n") && control.lines().containsAll(listOf("Package: hello", "Version: 1.0.0", "Architecture: ${run("dpkg", "--print-architecture").trim()}")), control)

        val repo = conveyor.make("apt-repository")
        // The repository's Packages index must begin with the same control text as the deb.
        assertTrue(repo.resolve("Packages").readText().startsWith(control), repo.resolve("Packages").readText())
        // The repository's deb ships the signing key as an armored file; it is dearmored into a
        // binary keyring for gpgv, which fails run() if the InRelease signature does not verify.
        val key = debMember(repo.listDirectoryEntries("*.deb").single(), "data.tar")["etc/apt/trusted.gpg.d/hello.asc"]!!
        dir.resolve("key.gpg").writeBytes(ArmoredInputStream(ByteArrayInputStream(key.toByteArray())).readAllBytes())
        run("gpgv", "--keyring", dir.resolve("key.gpg").toString(), repo.resolve("InRelease").toString())
        assertTrue(repo.resolve("Release").readText().contains(Regex("SHA256:\n .* Packages\n")))
    }

    /**
     * The script runs the copied dpkg-deb beside it, so the package holds a real system binary
     * that needs shared libraries. The server block with an Apache directive must make the Apache
     * site config the deb's only conffile. The dependencies must name the packages of libc, zlib
     * and liblzma.
     */
    @Test
    fun `a native app's deb depends on the packages that hold the libraries its ELF files need`() {
        val project = dir.resolve("hello").createDirectories()
        project.resolve("hello.sh").writeText("#!/bin/sh\nexec \"\$(dirname \"\$0\")/dpkg-deb\" --version\n")
        Path.of("/usr/bin/dpkg-deb").copyTo(project.resolve("dpkg-deb"))
        val conveyor = conveyor("app.server.http { port = 8080, apache = \"Listen 8080\" }", "hello.sh", "dpkg-deb")

        assertTrue(conveyor.make("app").resolve("dpkg-deb").isRegularFile())
        assertTrue(conveyor.make("package").name.endsWith(".deb"))
        val debian = debMember(conveyor.make("debian-package"), "control.tar")
        val control = debian["control"]!!
        assertEquals("/etc/apache2/sites-available/hello.conf", debian["conffiles"]?.trim())
        val depends = control.lines().single { it.startsWith("Depends: ") }.removePrefix("Depends: ").split(", ").toSet()
        assertTrue(depends.containsAll(listOf("libc6", "zlib1g", "liblzma5")), control)
    }
}
