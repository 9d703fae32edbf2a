/*
 * Drives Shell against a fresh temporary folder, covering globbing, file operations, permissions,
 * archives, subprocesses, extended attributes and downloads. Every test opens its own Shell on
 * tmp, so relative paths resolve against the shell's current folder, and the cd and option changes
 * a test makes only last for that test. Expected file lists are compared as ordered lists, so they
 * also pin the order results come back in.
 */
package hydraulic.shell

import com.sun.net.httpserver.HttpServer
import hydraulic.progress.ProgressReport
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream
import org.apache.commons.compress.archivers.zip.ZipArchiveEntry
import org.apache.commons.compress.archivers.zip.ZipArchiveOutputStream
import org.apache.commons.compress.compressors.xz.XZCompressorInputStream
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import org.junit.jupiter.api.io.TempDir
import java.net.InetSocketAddress
import java.nio.file.Path
import java.nio.file.attribute.BasicFileAttributes
import java.nio.file.attribute.PosixFilePermissions
import java.time.Instant
import kotlin.io.path.*

class ShellTest {
    // JUnit makes a new folder for each test and deletes it afterwards.
    @TempDir
    lateinit var tmp: Path

    // The nine-character rwx form, for example "rwxr-xr-x".
    private fun Path.mode() = PosixFilePermissions.toString(getPosixFilePermissions())
    // Creates the parent folders first, and by default uses the file's own relative path as its
    // contents.
    private fun file(rel: String, text: String = rel) = (tmp / rel).also { it.parent.createDirectories(); it.writeText(text) }

    @Test
    fun `globs, ls and find`() {
        listOf("a.jar", "lib/b.jar", "lib/deep/c.jar", "lib/x.so.1", "Frameworks/Electron Helper (GPU).app/Info.plist", "notes.txt").forEach { file(it) }
        Shell(tmp).use { sh ->
            assertEquals(listOf("a.jar", "lib/b.jar", "lib/deep/c.jar").map { tmp / it }, sh.ls(Path.of("**/*.jar")))
            // A single * spans exactly one folder level, so only lib/deep qualifies.
            assertEquals(listOf(tmp / "lib/deep/c.jar"), sh.ls("lib/*/*.jar"))
            assertEquals(listOf(tmp / "a.jar", tmp / "notes.txt"), sh.ls("{*.jar,*.txt}"))
            assertEquals(listOf(tmp / "lib/x.so.1"), sh.ls("lib/*.so.*"))
            // Spaces and parentheses in the pattern match literally.
            assertEquals(listOf(tmp / "Frameworks/Electron Helper (GPU).app"), sh.ls("Frameworks/Electron Helper*.app"))
            // ls on a folder lists its children, and the deep subfolder is included.
            assertEquals(listOf("b.jar", "deep", "x.so.1").map { tmp / "lib" / it }, sh.ls("$tmp/lib"), "a directory lists its children")
            sh.cd("lib")
            assertEquals(listOf(tmp / "a.jar", tmp / "notes.txt"), sh.ls("../*.*"))
            assertEquals(listOf(tmp / "lib/b.jar", tmp / "lib/deep/c.jar"), sh.find("**/*.jar"))
            // find returns only files, so deep itself is left out while deep/c.jar is kept.
            assertEquals(listOf("b.jar", "deep/c.jar", "x.so.1").map { tmp / "lib" / it }, sh.find("**"), "files only")
        }
    }

    @Test
    fun `cd, cp, hardLink and mv merge directories`() {
        file("src/a.txt"); file("src/sub/b.txt"); file("src/x.jar")
        (tmp / "src/link").createSymbolicLinkPointingTo(Path.of("a.txt"))
        (tmp / "src/a.txt").setPosixFilePermissions(PosixFilePermissions.fromString("rwxr-x---"))
        file("dest/old.txt")
        Shell(tmp).use { sh ->
            sh.cd("work") { sh.cd("deeper"); assertEquals(tmp / "work/deeper", sh.dir()) }
            assertEquals(tmp, sh.dir(), "the block restores the directory")
            assertTrue((tmp / "work/deeper").isDirectory())

            // Copying into an existing dest merges, so old.txt survives next to the copied
            // entries.
            sh.cp(tmp / "src", "dest")
            assertEquals(listOf("a.txt", "link", "old.txt", "sub", "x.jar"), (tmp / "dest").listDirectoryEntries().map { it.name }.sorted())
            assertEquals("rwxr-x---", (tmp / "dest/a.txt").mode())
            // The copied symbolic link keeps its relative target as written instead of being
            // resolved.
            assertEquals(Path.of("a.txt"), (tmp / "dest/link").readSymbolicLink())

            sh.cp(tmp / "src/a.txt", ".")
            // Missing parent folders are created, and the last name becomes the new file name.
            sh.cp(tmp / "src/a.txt", "new/dir/renamed.txt")
            assertTrue((tmp / "a.txt").isRegularFile() && (tmp / "new/dir/renamed.txt").isRegularFile())

            // "-*.jar" drops jar files from the copy. The spec is reset right afterwards so that
            // later operations copy everything.
            sh.copyOptions.remapSpec = RemapSpec("-*.jar")
            sh.hardLink(tmp / "src", sh.mkdir("linked"))
            sh.copyOptions.remapSpec = null
            assertFalse((tmp / "linked/x.jar").exists())
            fun key(p: Path) = p.readAttributes<BasicFileAttributes>().fileKey()
            // Equal file keys show the linked copy shares the original file instead of duplicating
            // it.
            assertEquals(key(tmp / "src/sub/b.txt"), key(tmp / "linked/sub/b.txt"))

            sh.mkdir("proj/com/example/app")
            // Moving onto an existing folder merges the contents into it, so app holds a.txt and
            // the others directly, with no src level.
            sh.mv("src", "proj/com/example/app")
            assertEquals(listOf("a.txt", "link", "sub", "x.jar"), (tmp / "proj/com/example/app").listDirectoryEntries().map { it.name }.sorted())
            assertFalse((tmp / "src").exists())
            // A file moved onto a folder lands inside that folder.
            sh.mv(tmp / "a.txt", "proj")
            assertTrue((tmp / "proj/a.txt").exists())

            (tmp / "proj/out").createSymbolicLinkPointingTo(tmp / "dest")
            // proj/out links to dest; rm deletes the link itself and leaves dest's files in place.
            sh.rm("proj")
            // A missing path is not an error.
            sh.rm("missing")
            assertFalse((tmp / "proj").exists())
            assertTrue((tmp / "dest/a.txt").exists(), "rm doesn't follow links out of the tree")
        }
    }

    @Test
    fun `chmod modes`() {
        val f = file("d/f")
        val d = tmp / "d"
        Shell(tmp).use { sh ->
            sh.chmod(d, "644", "755")
            assertEquals("rw-r--r--", f.mode()); assertEquals("rwxr-xr-x", d.mode())
            // u+x,g+w turns rw-r--r-- into rwxrw-r--. The empty folder mode leaves d unchanged.
            sh.chmod("d", "u+x,g+w", "")
            assertEquals("rwxrw-r--", f.mode()); assertEquals("rwxr-xr-x", d.mode())
            // With no who-letter, -w clears write for all classes: rwxrw-r-- becomes r-xr--r--.
            // For the folder, g-x,o=w turns rwxr-xr-x into rwxr---w-.
            sh.chmod(d, "-w", "g-x,o=w")
            assertEquals("r-xr--r--", f.mode()); assertEquals("rwxr---w-", d.mode())
            // +x adds execute for every class, and the folder mode may be given in full rwx form.
            sh.chmod(d, "+x", "r-xr-x---")
            assertEquals("r-xr-xr-x", f.mode()); assertEquals("r-xr-x---", d.mode())
            val saved = sh.readMode(f)
            sh.chmod(d, "777", "755")
            // The saved mode restores f after the 777 change, and the empty set leaves the folder
            // mode alone.
            sh.chmod(f, saved, emptySet())
            assertEquals("r-xr-xr-x", f.mode())
        }
    }

    @Test
    fun `tar and unzip keep modes and symlinks`() {
        val exe = file("tree/bin/tool")
        exe.setPosixFilePermissions(PosixFilePermissions.fromString("rwxr-xr-x"))
        (tmp / "tree/bin/alias").createSymbolicLinkPointingTo(Path.of("tool"))
        Shell(tmp).use { sh ->
            sh.symLinkFollowing = Shell.SymlinkFollowing.NEVER_FOLLOW
            sh.tarOptions.userID = 0; sh.tarOptions.mtime = Instant.parse("2010-01-01T00:01:00Z")
            // The same call writes gzip or xz depending on the name; the xz archive is read back
            // below with an xz decoder.
            for (name in listOf("t.tar.gz", "t.tar.xz")) {
                sh.tar(tmp / "tree", tmp / name)
                sh.unzip(tmp / name, tmp / "out-$name")
                assertEquals("rwxr-xr-x", (tmp / "out-$name/bin/tool").mode())
                assertEquals(Path.of("tool"), (tmp / "out-$name/bin/alias").readSymbolicLink())
            }
            TarArchiveInputStream(XZCompressorInputStream((tmp / "t.tar.xz").inputStream())).use { tar ->
                val entries = generateSequence { tar.nextEntry }.toList()
                // Entry names are relative to tree, without a tree/ prefix, and folders end with
                // "/".
                assertEquals(listOf("bin/", "bin/alias", "bin/tool"), entries.map { it.name })
                // The userID and mtime options are written into every entry.
                assertTrue(entries.all { it.longUserId == 0L && it.modTime.toInstant() == Instant.parse("2010-01-01T00:01:00Z") })
            }

            ZipArchiveOutputStream(tmp / "jdk.zip").use { zip ->
                zip.putArchiveEntry(ZipArchiveEntry("jdk-17/bin/java").apply { unixMode = "100755".toInt(8) })
                zip.write("java".toByteArray())
                zip.closeArchiveEntry()
                zip.putArchiveEntry(ZipArchiveEntry("jdk-17/lib/java").apply { unixMode = "120777".toInt(8) })
                zip.write("../bin/java".toByteArray())
                zip.closeArchiveEntry()
            }
            // Skipping the single jdk-17 root unpacks bin and lib directly into jdk.
            sh.extractOptions.skipSingleRoot = true
            sh.unzip(tmp / "jdk.zip", sh.mkdir("jdk"))
            assertEquals("rwxr-xr-x", (tmp / "jdk/bin/java").mode())
            // Reading through the link ../bin/java yields the file's body, "java".
            assertEquals("java", (tmp / "jdk/lib/java").readText())
            assertTrue((tmp / "jdk/lib/java").isSymbolicLink())
        }
    }

    @Test
    fun `invoke and run redirect output and fail on bad exits`() {
        // The script prints its first two arguments, writes "oops" to standard error and exits
        // with its third argument.
        file("bin/tool", "#!/bin/sh\necho \"args: \$1|\$2\"\necho oops >&2\nexit \$3\n").setPosixFilePermissions(PosixFilePermissions.fromString("rwxr-xr-x"))
        Shell(tmp / "sub").use { sh ->
            sh.cd("..")
            val out = mutableListOf<String>()
            // Quotes group "a b" into one argument, and with these redirections both the output
            // line and the error line arrive in out, in that order.
            sh("bin/tool 'a b' \"c:d\" 0 >arg:1 >log:trace", out)
            assertEquals(listOf("args: a b|c:d", "oops"), out)
            val failed = assertThrows<SubprocessFailed> { sh("bin/tool x y 3 >arg:1", out) }
            // Exit code 3 is rejected and carried on the exception.
            assertEquals(3, failed.exitCode)

            val lines = mutableListOf<String>()
            val file = sh.temporaryFile("out")
            // exitCodeFn accepts 1, so this run doesn't throw, and the callback still receives
            // each line.
            sh.run("sh", "-c", "echo one; echo two; exit 1", stdout = file, exitCodeFn = { it == 1 }) { lines += it }
            assertEquals(listOf("one", "two"), lines)
            assertThrows<SubprocessFailed> { sh.run("sh", "-c", "exit 1") }
            // A program that can't be started fails the same way.
            assertThrows<SubprocessFailed> { sh.run("no-such-program-here") }
            sh.close()
            // close deletes the temporary file, and the later close from use runs without failing.
            assertFalse(file.exists())
            // The path is resolved against tmp, and the embedded quote is written as '\'' inside
            // single quotes.
            assertEquals("'$tmp/it'\\''s'", sh.cmd(Path.of("it's")))
        }
    }

    @Test
    fun `xattr and marks`() {
        val dir = file("p/a.txt").parent
        Shell(tmp).use { sh ->
            assertNull(sh.xattr(dir, "cn"))
            // Non-ASCII values survive the round trip.
            sh.xattr(dir, "cn", "Développeur")
            assertEquals("Développeur", sh.xattr(dir, "cn"))
            // A null value removes the attribute.
            sh.xattr(dir, "cn", null)
            assertNull(sh.xattr(dir, "cn"))

            assertFalse(sh.marked(dir, "sample"))
            sh.mark("p", "sample", Shell.MarkType.METADATA)
            assertTrue(sh.marked(dir, "sample"))
            assertFalse(sh.modifiedSinceMark(dir, "sample", false))
            file("p/new/b.txt")
            // Adding a file under p after the mark counts as a modification.
            assertTrue(sh.modifiedSinceMark(dir, "sample", false))
        }
    }

    @Test
    fun `wget names the file from the response and reports progress`() {
        // Port 0 lets the system choose a free port, which is read back below.
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/") { ex ->
            val body = "jdk bytes".toByteArray()
            // Only /ga answers with a body and a Content-Disposition file name; any other path
            // gets a 404 with no body.
            if (ex.requestURI.path == "/ga") {
                ex.responseHeaders.add("Content-Disposition", "attachment; filename=\"jdk-17.tar.gz\"")
                ex.sendResponseHeaders(200, body.size.toLong())
                ex.responseBody.use { it.write(body) }
            } else ex.sendResponseHeaders(404, -1)
            ex.close()
        }
        server.start()
        try {
            Shell(tmp).use { sh ->
                val reports = mutableListOf<ProgressReport>()
                sh.trackProgressWith { reports += it }
                val base = "http://127.0.0.1:${server.address.port}"
                // The file name comes from the Content-Disposition header, not from the URL.
                assertEquals(tmp / "jdk-17.tar.gz", sh.wget("$base/ga"))
                assertEquals("jdk bytes", (tmp / "jdk-17.tar.gz").readText())
                // The final report shows all 9 bytes of "jdk bytes" done, counted in bytes.
                assertEquals(ProgressReport("Downloading jdk-17.tar.gz", 9, 9, hydraulic.types.progress.Progress.Units.BYTES), reports.last())
                // A 404 surfaces as HttpException with that status.
                assertEquals(404, assertThrows<Shell.HttpException> { sh.wget("$base/ea") }.statusCode)
                sh.cd("copy")
                // file: URIs work as well, saving into the new current folder copy.
                assertEquals("jdk bytes", sh.wget((tmp / "jdk-17.tar.gz").toUri()).readText())
            }
        } finally {
            // Stops the server even if an assertion failed.
            server.stop(0)
        }
    }
}
