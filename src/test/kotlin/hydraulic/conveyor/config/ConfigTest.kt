package hydraulic.conveyor.config

import hydraulic.config.UsingKeyFromFutureSchemaException
import hydraulic.conveyor.app.Conveyor
import hydraulic.conveyor.app.runConveyor
import hydraulic.conveyor.config.views.AppConfig
import hydraulic.cryptography.RootEntropy
import hydraulic.utils.error.UserError
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import org.junit.jupiter.api.io.TempDir
import picocli.CommandLine
import java.nio.file.Path
import kotlin.io.path.createDirectories
import kotlin.io.path.writeText

class ConfigTest {
    @TempDir
    lateinit var dir: Path

    private fun conveyor(conf: String, vararg args: String): Conveyor {
        val file = dir.resolve("conveyor.conf").apply { writeText(conf) }
        return Conveyor().also { CommandLine(it).parseArgs("-f", file.toString(), *args) }
    }

    private fun load(conf: String): AppConfig = conveyor(conf).config

    private inline fun <reified T : Throwable> fails(conf: String, vararg mentions: String) {
        val e = assertThrows<T> { load(conf) }
        for (m in mentions) assertTrue(e.message!!.contains(m), e.message)
    }

    @Test
    fun `jdks prints the table of bundled JDK snippets`() {
        val (code, out) = runConveyor("jdks")
        assertEquals(0, code, out)
        assertTrue(Regex("""corretto\s+temurin""").containsMatchIn(out), out)
        assertTrue(Regex("""17\.0\.13\s*│\s*✓\s+✓""").containsMatchIn(out), out)
        assertTrue(out.lines().none { it.startsWith("17 ") }, "major-only aliases aren't listed\n$out")
    }

    @Test
    fun `a generated-style config loads with every view, reading kebab keys and stdlib includes`() {
        val app = load(
            """
            include required("/stdlib/jdk/17/temurin.conf")
            include "/stdlib/jvm/enhancements/client/v1.conf"
            include "exec:echo app.description = from-a-command"
            conveyor.compatibility-level = 4
            app {
              display-name = "Cool Product"
              fsname = cool-product
              rdns-name = com.example.cool-product
              version = "2.5.1"
              vendor = Example
              machines = [windows.amd64, mac, linux.amd64.glibc]
              inputs = ["build/libs/*.jar", "extra.txt -> docs/extra.txt"]
              site.base-url = "https://downloads.example.com/cool"
              site.extra-header-html = "<meta>"
              jvm.gui = com.example.CoolMainKt
              jvm.cli = [com.example.ToolKt]
              jvm.unwanted-jdk-files = [-bin/jfr]
              mac.notarization { team-id = T1, apple-id = "me@example.com", app-specific-password = pw }
              windows.updates = aggressive
              windows.manifests.msix.version-quad = "2.5.1-beta"
              linux.services.server { include "/stdlib/linux/service.conf", Service.ExecStart = /usr/bin/cool }
              signing-key = ${AppConfig.MINIMAL_CONFIG.lines().last().substringAfter("= ")}
            }
            """.trimIndent()
        )
        assertEquals(listOf("linux.amd64.glibc", "mac.aarch64", "mac.amd64", "windows.amd64"), app.machines.map { it.toString() })
        assertEquals("https://downloads.example.com/cool/", app.site.baseURL.toString())
        assertEquals("<meta>", app.site.extraHeaderHTML)
        assertEquals("from-a-command", app.description)
        assertEquals(listOf("build/libs/*.jar", "extra.txt"), app.inputsFor(app.machines.first()).map { it.from })
        assertEquals("docs/extra.txt", app.inputsFor(app.machines.first())[1].to)
        assertTrue(app.jvm.inputsFor(app.machines.first())!!.single().url.toString().contains("temurin17"))
        assertEquals("com.example.CoolMainKt", app.jvm.gui.mainClass)
        assertEquals("tool", app.jvm.cli!!.single().exeName)
        assertTrue("-XX:+UseStringDeduplication" in app.jvm.getOptions(app.machines.first()))
        assertEquals("true", app.jvm.systemProperties["java.net.useSystemProxies"])
        assertEquals("T1", app.mac!!.notarization!!.teamID)
        assertEquals("me@example.com", app.mac!!.notarization!!.appleID)
        assertEquals(true, app.windows!!.updates!!.blockStart)
        assertEquals("2.5.1.0", app.windows!!.manifests.msix.versionQuad)
        assertTrue(app.mac!!.infoPlist.toConfig().getString("CFBundleIdentifier") == "com.example.cool-product")
        val service = app.linux!!.services.single()
        assertEquals("server.service", service.fileName)
        assertTrue(service.content.contains("[Service]\n") && service.content.contains("ExecStart=/usr/bin/cool"), service.content)
        assertEquals(mapOf("/usr/bin/cool-product" to "/usr/lib/cool-product/bin/cool-product"), app.linux!!.symlinks)
        assertTrue(app.linux!!.desktopFile.content.contains("Categories=Utility;"))
        app.signingKey
    }

    @Test
    fun `config layers are the built-in defaults, then the user's defaults conf, then the project`() {
        val home = dir.resolve("home")
        home.resolve(".config/hydraulic/conveyor").createDirectories().resolve("defaults.conf").writeText(
            AppConfig.MINIMAL_CONFIG.lines().last() + "\napp { vendor = Defaults Inc, display-name = From defaults }"
        )
        val file = dir.resolve("conveyor.conf").apply { writeText(AppConfig.MINIMAL_CONFIG.lines().dropLast(1).joinToString("\n") + "\napp.display-name = Project") }
        val java = Path.of(System.getProperty("java.home"), "bin", "java").toString()
        val process = ProcessBuilder(java, "-cp", System.getProperty("java.class.path"), ConfigProbe::class.java.name, "-f", file.toString())
            .redirectErrorStream(true).also { it.environment()["HOME"] = home.toString(); it.environment().remove("XDG_CONFIG_HOME") }.start()
        val out = process.inputStream.readAllBytes().decodeToString()
        assertEquals(0, process.waitFor(), out)
        assertEquals("Project|Defaults Inc|/usr|signing key read", out.lines().last())
    }

    @Test
    fun `missing and bad values are user errors naming the key and the file`() {
        // MINIMAL_CONFIG gives what the user must give; without the site host the defaults can't be completed.
        load(AppConfig.MINIMAL_CONFIG)
        fails<UserError>("app.inputs = [x.zip]", "app.site.host", "conveyor.conf")
        fails<UserError>(AppConfig.MINIMAL_CONFIG + "\napp.fsname = null", "'fsname'", "conveyor.conf")
        fails<UserError>(AppConfig.MINIMAL_CONFIG + "\napp.machines = [windows.amd64, beos.amd64]", "'machines'", "beos")
        fails<UserError>(AppConfig.MINIMAL_CONFIG + "\napp.linux.compression-level = huge", "compression-level", "huge")
        fails<UserError>(AppConfig.MINIMAL_CONFIG + "\nconveyor.compatibility-level = 9", "conveyor.compatibility-level")
    }

    @Test
    fun `an encrypted root key is opened with the passphrase from the command line, or asked for`() {
        val conf = AppConfig.MINIMAL_CONFIG.lines().dropLast(1).joinToString("\n") +
            "\napp.signing-key = \"${RootEntropy.create().toWords("secret", "conveyor")}\""
        val asking = conveyor(conf)
        // Tests have no console, so asking fails, which shows that the missing passphrase was noticed.
        val e = assertThrows<UserError> { asking.maybeAskForPassphrase(asking.config) }
        assertTrue(e.message!!.contains("console"), e.message)
        val given = conveyor(conf, "--passphrase", "secret")
        given.maybeAskForPassphrase(given.config)
        assertEquals(asking.config.apply { passphrase = "secret" }.signingKey.creationDate, given.config.signingKey.creationDate)
    }

    @Test
    fun `keys from a higher compatibility level are rejected`() {
        fails<UsingKeyFromFutureSchemaException>(AppConfig.MINIMAL_CONFIG + "\napp.site.extra-header-html = x", "app.site.extra-header-html", "= 4")
        fails<UsingKeyFromFutureSchemaException>("conveyor.compatibility-level = 2\n" + AppConfig.MINIMAL_CONFIG + "\napp.windows.start-on-login = true", "start-on-login", "= 3")
        fails<UsingKeyFromFutureSchemaException>(AppConfig.MINIMAL_CONFIG + "\napp.jvm.linux.amd64.options = [-Xmx1g]", "app.jvm.linux.amd64.options", "= 2")
        fails<UsingKeyFromFutureSchemaException>(AppConfig.MINIMAL_CONFIG + "\napp.jvm.cli.tool { main-class = a.B, linux.options = [] }", "app.jvm.cli.tool.linux.options", "= 2")
        fails<UsingKeyFromFutureSchemaException>("conveyor.compatibility-level = 2\n" + AppConfig.MINIMAL_CONFIG + "\napp.site.inputs = [{ from = a.zip, extract = false }]", "app.site.inputs.[0].extract", "= 3")
        // Keys the built-in defaults set don't count, and the same keys are fine at their own level.
        assertEquals(4, load("conveyor.compatibility-level = 4\n" + AppConfig.MINIMAL_CONFIG + "\napp.site.extra-header-html = x").compatibilityLevel)
    }
}

/** Loads a config through [Conveyor] in a fresh JVM, which sees the HOME the test gives it, and prints some of it. */
object ConfigProbe {
    @JvmStatic
    fun main(args: Array<String>) {
        val app = Conveyor().also { CommandLine(it).parseArgs(*args) }.config
        app.signingKey
        print(listOf(app.displayName, app.vendor, app.linux!!.prefix, "signing key read").joinToString("|"))
    }
}
