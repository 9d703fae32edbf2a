package hydraulic.conveyor.app

import dev.hydraulic.types.mimetyped.MimeTypedString
import hydraulic.app.printables.PrintUtils
import hydraulic.kotlin.utils.text.CasingStyle
import hydraulic.kotlin.utils.text.bulletedList
import hydraulic.kotlin.utils.text.fromKebabCaseTo
import hydraulic.kotlin.utils.text.withSpacesBetweenRunTogetherWords
import hydraulic.shell.Shell
import hydraulic.utils.error.UserError
import java.nio.file.Files
import java.nio.file.Path
import kotlin.io.path.div
import kotlin.io.path.exists
import kotlin.io.path.name
import org.tinylog.kotlin.Logger
import picocli.CommandLine

@CommandLine.Command(
    name = "generate", mixinStandardHelpOptions = true,
    description = ["Generates sample projects from a template, pre-configured to use Conveyor."]
)
/**
 * Picocli subcommands that copy a bundled template project into a new directory and rewrite the
 * placeholder names inside it. Each subcommand passes generateSample a template name, its
 * next-step instructions and a lambda that performs the edits specific to that template.
 */
class GenerateCommand {
    /**
     * Picocli injects the enclosing command here. generateSample reads its progress tracker, so
     * this must be set before any subcommand body runs.
     */
    @CommandLine.ParentCommand
    lateinit var parent: Conveyor

    @CommandLine.Command(description = ["Creates a template C++ app that uses OpenGL and CMake."], name = "cmake")
    fun cmake(@CommandLine.Mixin opts: GenerateOpts) {
        // Only the CMake project-name placeholder is rewritten here. The conveyor.conf edits
        // shared by every sample run afterwards in generateSample.
        generateSample("cmake", opts, listOf("Open the README.md file")) { shell: Shell, names: Names ->
            edit(shell, "CMakeLists.txt", "gl_cmake", names.projectName)
        }
    }

    @CommandLine.Command(
        description = [
            "Creates a template Jetpack Compose for Desktop project that uses Gradle and Conveyor together."
        ], name = "compose"
    )
    fun compose(@CommandLine.Mixin opts: GenerateOpts) = generateSample(
        "compose", opts, listOf("./gradlew jar", "conveyor make site")
    ) { shell, names ->
        edit(shell, "build.gradle.kts", "com.example", names.groupName)
        edit(shell, "settings.gradle.kts",
            "rootProject.name = \"compose-desktop\"",
            "rootProject.name = \"${names.projectName}\"")
    }

    @CommandLine.Command(
        description = [
            "Creates a template JavaFX project that uses Gradle and Conveyor together."
        ], name = "javafx"
    )
    fun javafx(@CommandLine.Mixin opts: GenerateOpts) = generateSample(
        "javafx", opts, listOf("./gradlew jar", "conveyor make site")
    ) { shell, names ->
        shell.mkdir("src/main/java/" + names.javaPackageDir)
        shell.mkdir("src/main/resources/" + names.javaPackageDir)
        // Every file under src/main has its placeholder package replaced before the javafxapp
        // directories are moved. The find call and the edits therefore run against the pre-move
        // locations.
        for (path in shell.find("src/main/**")) {
            edit(shell, path, "com.example.javafxapp", names.javaPackageName)
        }
        shell.mv("src/main/java/javafxapp", "src/main/java/" + names.javaPackageDir)
        shell.mv("src/main/resources/javafxapp", "src/main/resources/" + names.javaPackageDir)
        edit(shell, "build.gradle", "com.example.javafxapp", names.javaPackageName)
        // The group line is replaced separately because groupName drops the last rDNS component.
        // For example, com.example.my-app gives com.example.
        edit(shell, "build.gradle", "group 'com.example'", "group '${names.groupName}'")
        edit(shell, "settings.gradle", "rootProject.name = \"javafx-app\"", "rootProject.name = \"${names.projectName}\"")
    }

    @CommandLine.Command(description = ["Creates a minimal hello world Electron project."], name = "electron")
    fun electron(@CommandLine.Mixin opts: GenerateOpts) = generateSample(
        "electron", opts, listOf("npm install", "conveyor make site")
    ) { shell, names ->
        edit(shell, "package.json", "\"name\": \"template-app\",", "\"name\": \"${names.projectName}\",")
        // Unlike the dash-stripped Java package names, the full rdns name is written here
        // unchanged, dashes included.
        edit(shell, "conveyor.conf", "rdns-name = com.example.template-app", "rdns-name = ${names.rdnsName}")
        edit(shell, "index.html", "Template App", getDisplayName(opts, names))
    }

    private fun generateSample(
        sampleName: String,
        opts: GenerateOpts,
        instructions: List<String>,
        body: (Shell, Names) -> Unit
    ) {
        // Paths are relative to the current working directory, so a relative output path lands
        // under it.
        val path = Path.of(".")
        Shell(path).use { shell ->
            shell.trackProgressWith(parent.progressTracker)
            val names = prepare(opts)
            val outPath = names.first
            outputDirSafetyCheck(shell, outPath)
            val appDir = Path.of(System.getProperty("app.dir"))
            val srcDir = appDir / "project-templates" / sampleName
            // A missing template raises IllegalStateException rather than a UserError.
            check(srcDir.exists())
            shell.cp(srcDir, outPath)
            try {
                // After this cd, every later relative path resolves inside the copied project,
                // including the paths used by the edits in body.
                shell.cd(outPath)
                shell.rm(".idea")
                body(shell, names.second)
                // These edits run after body for every sample. Each template's conveyor.conf is
                // expected to contain these exact placeholder lines; if a line is absent, the
                // replacement changes nothing. The values are quoted because display names can
                // contain spaces.
                edit(shell, "conveyor.conf", "display-name = Template App",
                    "display-name = \"" + getDisplayName(opts, names.second) + "\"")
                edit(shell, "conveyor.conf", "fsname = template-app",
                    "fsname = \"" + names.second.projectName + "\"")
                println(shell.tree())
                println()
                println(MimeTypedString.markdown("A project directory has been generated for you at `${outPath}`. Now run:"))
                // Markdown renumbers ordered lists, so prefixing every step with "1." still
                // renders as 1, 2, 3. Only the last name component of the output path appears in
                // the cd step.
                val prompt = "1. cd ${outPath.name}\n" + instructions.bulletedList(prefix = "1. ")
                println(MimeTypedString.markdown(prompt))
            } finally {
                try {
                    // Marking happens in finally, so even a half-generated directory is recognised
                    // on the next run, and outputDirSafetyCheck can delete it if it is untouched.
                    // A marking failure is only logged, so it doesn't replace an exception thrown
                    // by the try block.
                    shell.mark(".", "sample-project", Shell.MarkType.METADATA)
                } catch (e: Exception) {
                    Logger.warn(e, "Could not mark generated project directory.")
                }
            }
        }
    }

    /**
     * An explicit --display-name wins. Otherwise the kebab-case project name is converted to
     * Pascal case and then split into separate words.
     */
    private fun getDisplayName(opts: GenerateOpts, names: Names): String = opts.displayName ?: names.projectName.fromKebabCaseTo(CasingStyle.PASCAL_CASE).withSpacesBetweenRunTogetherWords()

    /**
     * Validates the rDNS name and derives all the other names from it. For
     * com.example.my-cool-project this gives projectName my-cool-project, group com.example,
     * package com.example.mycoolproject, package dir com/example/mycoolproject and default output
     * dir my-cool-project.
     */
    private fun prepare(opts: GenerateOpts): Pair<Path, Names> {
        // Reading rdnsName throws a UserError here if no name was supplied. The character check
        // runs first and accepts an empty string, which the blank check below then rejects.
        UserError.verify(opts.rdnsName.all { it.isLetterOrDigit() || it == '.' || it == '-' }, "The rDNS name must consist only of letters, digits, dots and dashes.")
        UserError.verify(opts.rdnsName.isNotBlank(),  "RDNS name must be specified (use something like com.example.myproject if unsure what to put here)")

        val rdnsParts: List<String> = opts.rdnsName.split('.')
        val projectName: String = rdnsParts.last()
        // With a single-part name such as myapp, dropLast leaves an empty string, so the whole
        // name becomes the group.
        val applicationNamespaceString = rdnsParts.dropLast(1).joinToString(".").takeIf(String::isNotBlank) ?: opts.rdnsName

        PrintUtils.printInfo("Generating sample project $projectName")

        val outputDir = opts.outputPath ?: Path.of(projectName)
        // Dashes are stripped because they aren't valid in Java identifiers.
        val packageDirPath = rdnsParts.joinToString("/") { it.replace("-", "") }
        val packageName = rdnsParts.joinToString(".") { it.replace("-", "") }
        return Pair(outputDir, Names(opts.rdnsName, packageDirPath, packageName, applicationNamespaceString, projectName))
    }

    private fun edit(shell: Shell, path: String, toReplace: String, replaceWith: String) {
        // String.replace substitutes every occurrence. If the text is absent, the file is written
        // back unchanged.
        val newContent = shell.read(path).replace(toReplace, replaceWith)
        shell.write(path, newContent)
    }

    /**
     * This overload takes the Path values returned by shell.find in the javafx sample.
     */
    private fun edit(shell: Shell, path: Path, toReplace: String, replaceWith: String) {
        val newContent = shell.read(path).replace(toReplace, replaceWith)
        shell.write(path, newContent)
    }

    /**
     * Leaves either a freshly created directory or no directory at all. A missing directory is
     * created. A previously generated, unmodified one is deleted so cp can recreate it. Anything
     * else aborts with a UserError, so existing user files aren't overwritten.
     */
    private fun outputDirSafetyCheck(shell: Shell, dir: Path) {
        if (!Files.exists(dir)) {
            Files.createDirectories(dir)
            return
        }

        UserError.verify(Files.isDirectory(dir), "Output path already exists and isn't a directory.")
        if (shell.marked(dir, "sample-project")) {
            if (shell.modifiedSinceMark(dir, "sample-project", false)) {
                throw UserError("The output path $dir has been modified since a project was last created there.")
            }

            shell.rm(dir)
        } else {
            throw UserError("Output directory already exists and wasn't created by Conveyor.")
        }
    }

    /**
     * These options are mixed into every subcommand.
     */
    class GenerateOpts {
        @CommandLine.Option(
            names = ["--display-name"],
            description = [
                "The application name users will see in the UI. Derived from the RDNS name if not specified."
            ],
            paramLabel = "\"Project Name\""
        )
        var displayName: String? = null

        @CommandLine.Option(
            names = ["--output-dir"],
            description = [
                "The directory in which to place the project. Defaults to the last component of the rdns name."
            ],
            paramLabel = "DIR"
        )
        var outputPath: Path? = null

        @CommandLine.Parameters(
            index = "0", arity = "0..1", paramLabel = "<rdns>",
            description = ["A reverse DNS name to identify the project (e.g. com.example.my-cool-project)"]
        )
        /**
         * The positional form of the rdns name. It takes precedence over the hidden --rdns option
         * when both are given.
         */
        var rdnsNameParam: String? = null

        @CommandLine.Option(
            names = ["--rdns"],
            description = ["A reverse DNS name to identify the project (e.g. com.example.my-cool-project)"],
            hidden = true, paramLabel = "com.foo.project-name"
        )
        /**
         * A hidden option still accepted as an alternative to the positional parameter.
         */
        var rdnsNameOld: String? = null

        /**
         * Resolved again on each read. It throws a UserError when neither form was supplied.
         */
        val rdnsName: String
            get() {
                return rdnsNameParam ?: rdnsNameOld ?: throw UserError("Please specify a reverse DNS name as an additional command line parameter.")
            }
    }

    /**
     * The derived names handed to each sample's edit lambda. groupName holds the rdns name without
     * its last part, or the whole name if it has only one part.
     */
    private data class Names(
        val rdnsName: String,
        val javaPackageDir: String,
        val javaPackageName: String,
        val groupName: String,
        val projectName: String
    )
}
