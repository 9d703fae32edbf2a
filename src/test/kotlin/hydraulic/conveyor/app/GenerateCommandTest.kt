package hydraulic.conveyor.app

import hydraulic.utils.error.UserError
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import picocli.CommandLine
import java.nio.file.Path
import kotlin.io.path.*

class GenerateCommandTest {
    @TempDir
    lateinit var tmp: Path

    private fun generate(vararg args: String): Throwable? {
        var error: Throwable? = null
        val code = CommandLine(Conveyor()).setExecutionExceptionHandler { e, _, _ -> error = e; 1 }.execute("generate", *args)
        assertEquals(if (error == null) 0 else 1, code)
        return error
    }

    private fun Path.allText() = walk().filter { it.isRegularFile() }.joinToString("\n") { it.readText() }

    @Test
    fun `generates each template with every template name replaced`() {
        val out = tmp / "my-app"
        assertNull(generate("javafx", "com.example.my-app", "--display-name", "My App", "--output-dir", "$out"))
        val pkg = out / "src/main/java/com/example/myapp"
        assertTrue("package com.example.myapp;" in (pkg / "App.java").readText())
        assertTrue("com.example.myapp.MainController" in (out / "src/main/resources/com/example/myapp/main.fxml").readText())
        assertFalse((out / "src/main/java/javafxapp").exists())
        val conf = (out / "conveyor.conf").readText()
        assertTrue("display-name = \"My App\"" in conf && "fsname = \"my-app\"" in conf, conf)
        assertTrue("group 'com.example'" in (out / "build.gradle").readText())

        for (template in listOf("cmake", "compose", "electron", "javafx")) {
            val dir = tmp / "all" / template
            assertNull(generate(template, "org.acme.cool-$template", "--output-dir", "$dir"))
            val text = dir.allText()
            for (name in listOf("Template App", "template-app", "javafxapp", "javafx-app", "compose-desktop", "gl_cmake", "com.example"))
                assertFalse(name in text, "$template still mentions $name")
            assertTrue("display-name = \"Cool ${template.replaceFirstChar { it.uppercase() }}\"" in text, text)
        }
    }

    @Test
    fun `refuses folders it did not make or that changed, and bad names`() {
        val out = tmp / "app"
        out.createDirectories()
        assertEquals("Output directory already exists and wasn't created by Conveyor.", generate("cmake", "com.example.app", "--output-dir", "$out")?.message)

        out.deleteExisting()
        assertNull(generate("cmake", "com.example.app", "--output-dir", "$out"))
        assertNull(generate("cmake", "com.example.app", "--output-dir", "$out"), "an untouched project is made again")

        (out / "CMakeLists.txt").appendText("# edited")
        val e = generate("cmake", "com.example.app", "--output-dir", "$out")
        assertTrue(e is UserError && "has been modified" in e.message!!, "$e")

        val bad = generate("cmake", "com.example.my app", "--output-dir", "${tmp / "bad"}")
        assertTrue(bad is UserError && "rDNS" in bad.message!!, "$bad")
        assertFalse((tmp / "bad").exists())
    }
}
