/*
 * Repacks the app's input JARs into a cache entry, moves native libraries out of them into
 * per-machine directories, and works out which JARs are explicit Java modules and which JDK
 * modules the others need. build lists every JAR under the base inputs and repacks each one in
 * parallel through processJars, using the per-entry rules in reprocessAndExtractNatives. It then
 * writes modular-jars.txt and, when module detection is requested, runs jdeps and writes
 * required-jdk-modules.txt and analysis files. loadFrom reads those files back into a JarInfo, so
 * it relies on the names and line formats that build writes. The parallel workers share
 * nativesToSourceJars and the native directories, which copyToMachineDir synchronizes.
 */
package hydraulic.conveyor.tasks.jvm

import dev.hydraulic.types.machines.CPUArchitectures
import dev.hydraulic.types.machines.Machine
import dev.hydraulic.types.machines.OperatingSystem
import dev.hydraulic.types.machines.OperatingSystems
import hydraulic.app.printables.PrintUtils
import hydraulic.conveyor.app.ConveyorBuild
import hydraulic.conveyor.app.MachineScope
import hydraulic.conveyor.app.cpuArchitectureFromELF
import hydraulic.conveyor.app.cpuArchitectureFromPE
import hydraulic.conveyor.app.cpuArchitecturesFromMachO
import hydraulic.conveyor.app.unixFlavorFromELF
import hydraulic.conveyor.config.views.AppConfig
import hydraulic.conveyor.tasks.BaseConfiguredInputsTask
import hydraulic.factory.tasks.Gettable
import hydraulic.factory.tasks.cached.CachedBuildTask
import hydraulic.kotlin.utils.text.joinToLines
import hydraulic.progress.parallelForEachWithProgress
import hydraulic.shell.Shell
import hydraulic.shell.SubprocessFailed
import hydraulic.utils.concurrency.scopedForkJoinPool
import java.lang.module.ModuleFinder
import java.lang.module.ModuleReference
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.Paths
import java.nio.file.attribute.FileTime
import java.util.Collections
import java.util.Locale
import java.util.SortedSet
import kotlin.io.path.exists
import kotlin.io.path.listDirectoryEntries
import kotlin.io.path.relativeTo
import kotlin.io.path.writeLines
import kotlin.random.Random
import kotlin.random.nextULong
import org.apache.commons.compress.archivers.zip.ZipArchiveEntry
import org.apache.commons.compress.archivers.zip.ZipArchiveOutputStream
import org.apache.commons.compress.archivers.zip.ZipFile
import org.jetbrains.annotations.VisibleForTesting
import org.objectweb.asm.ClassReader
import org.objectweb.asm.ClassWriter
import org.tinylog.kotlin.Logger

/** Task that takes an AppConfig, finds all file inputs to it, then churns through all the JARs to fix various issues.  */
@MachineScope
class ProcessedJarsTask(
    build: ConveyorBuild,
    val baseInputs: BaseConfiguredInputsTask,
    private val jdkInputsTask: JDKInputsTask,
    private val linkerJDK: LinkerJDKTask,
    private val appConfig: AppConfig
) : CachedBuildTask<ProcessedJarsTask.JarInfo>(build, 3) {
    /**
     * @property jars the processed JAR files.
     * @property explicitModules set of all paths that have an explicit Java module definition from [jars].
     * @property requiredJDKModules set of all module dependencies on the JDK. Null if JDK scanning is disabled.
     * @property requiredOpenPackages set of the `module/package` entries reported by jdeps. Null if JDK scanning is disabled.
     */
    class JarInfo (
        private val cacheEntry: Path,
        val jars: List<Path>,
        val explicitModules: Set<ModuleReference>,
        val requiredJDKModules: Set<String>?,
        val requiredOpenPackages: Set<String>?
    ): Gettable {
        /**
         * Native libraries sit under nativeLibsDir of the jars directory, in one subdirectory per
         * Machine string, which is where copyToMachineDir puts them. A machine with no extracted
         * libraries has no directory and gets an empty list.
         */
        fun libsForMachine(machine: Machine): List<Path> {
            val nativeLibsDir = nativeLibsDir(pathToGet).resolve(machine.toString())
            return if (Files.isDirectory(nativeLibsDir)) nativeLibsDir.listDirectoryEntries() else listOf()
        }

        /**
         * The cached output is the "jars" directory inside the cache entry, matching the directory
         * that build creates with shell.mkdir("jars").
         */
        override val pathToGet: Path
            get() = cacheEntry.resolve("jars")
    }

    /** Maps native library file names back to the JAR they came from, for duplicate warnings.  */
    private val nativesToSourceJars = mutableMapOf<String, Path>()

    /**
     * JDK module scanning runs only when the configured module list contains the literal entry
     * "detect".
     */
    @get:VisibleForTesting val scanWithJDeps get() = appConfig.jvm.modules.contains("detect")
    /** Used in tests  */
    @VisibleForTesting var jdepsWasRun = false

    /**
     * Throws if JDK detection produced nothing, so any use of javaVer or jdepsCmd depends on the
     * JDK inputs task having found a JDK.
     */
    private val jdk get() = jdkInputsTask.detectedJDK!!
    private val javaVer get() = jdk.javaVersion.feature()

    /**
     * Uses the linker JDK's jdeps, with the multi-release version set to the feature version of
     * the detected JDK. The command text is part of both this task's cache key and each per-JAR
     * jdeps cache key, so a change of JDK path or version invalidates the cached scans.
     */
    internal val jdepsCmd
        get() =
            with(linkerJDK.result) {
                "${path!!}/bin/jdeps" +
                    " -quiet --multi-release $javaVer --list-deps --ignore-missing-deps"
            }

    /**
     * Only these settings go into the key. Changing the jdeps command, strip-debug-info or
     * extract-native-libraries makes a new cache entry, while a setting left out of this text
     * reuses the old one.
     */
    override val cacheKey get() = """
        ${if (scanWithJDeps) "Scan for dependencies using command: $jdepsCmd" else "JDeps scan not requested"}
        
        Stripping debug info: ${appConfig.jvm.stripDebugInfo}
        Extracting native libraries: ${appConfig.jvm.extractNativeLibraries}
    """.trimIndent()

    /**
     * The working directory is the new cache entry. Every file written here is read back later by
     * loadFrom.
     */
    override fun build(shell: Shell) {
        val jars = ArrayList<Path>()
        // The glob is matched inside the base inputs directory, so the listed JARs lie under
        // baseInputs.result and can be made relative to it below.
        shell.cd(baseInputs.result) {
            jars.addAll(shell.ls(Paths.get("**/*.jar")))
        }
        val jarsDir = shell.mkdir("jars")
        // processJars requires relative paths, so each output JAR keeps the directory layout it
        // had in the inputs.
        reprocessAndExtractNatives(jars.map { it.relativeTo(baseInputs.result) }, jarsDir)

        val allJars = shell.ls(jarsDir)
        // The first set holds explicit modules whose module requirements are all explicit or
        // unknown. The second holds explicit modules that require automatic modules found among
        // these JARs.
        val (explicitModuleJars, jdepsCandidates) = calculateModules(allJars)
        // Paths are written relative to the cache entry, one per line, because loadFrom resolves
        // them against the cache entry. With no modular JARs the file is empty.
        shell.write("modular-jars.txt", explicitModuleJars.joinToString("\n") { jar -> jar.relativeTo(shell.path(".")).toString() })

        if (scanWithJDeps) {
            // jdeps scans only the JARs in neither set, which are the automatic modules and the
            // JARs that could not be read as modules.
            val depsList = jdepsScan(allJars.filter { it !in explicitModuleJars && it !in jdepsCandidates })
            // Sorted so that the file content is stable from run to run. Each line is a jdeps
            // spec, either a module name or "module/package".
            shell.write("required-jdk-modules.txt", depsList.allRequiredSpecs.toList().sorted().joinToLines())
            shell.mkdir("analysis")
            // Writes one analysis file per JDK module, listing the sorted file names of the JARs
            // that depend on it.
            for ((module, requires) in depsList.dependencyMap) {
                val f = shell.path("analysis/$module.txt")
                f.writeLines(requires.toSortedSet())
            }
        }
    }

    /**
     * Rebuilds a JarInfo from the files written by build. Any JDK fields depend on whether the
     * scan file exists.
     */
    override fun loadFrom(cacheEntry: Path): JarInfo {
        val jars = cacheEntry.resolve("jars").listDirectoryEntries("*.jar")
        // An empty JAR list is allowed. It only produces a one-time warning, and loading carries
        // on.
        if (jars.isEmpty())
            PrintUtils.warnOnce("There are no JAR files in your inputs. Did you forget to add some?")

        // Rebuild a module finder.
        val modularJarsListingPath = cacheEntry.resolve("modular-jars.txt")
        // Blank lines are dropped, so an empty listing gives no module paths.
        val paths = Files.readAllLines(modularJarsListingPath)
            .filter { it.isNotBlank() }
            .map { cacheEntry.resolve(Paths.get(it)).toAbsolutePath() }
            .toTypedArray()
        // ModuleFinder.of needs the module paths themselves, so relative listing entries are made
        // absolute against the cache entry first.
        val finder = ModuleFinder.of(*paths)
        // Sorted with the explicitModuleOrder comparator, so the set has a stable order.
        val moduleRefs = finder.findAll().toSortedSet(::explicitModuleOrder)

        // Look for the smaller JDK deps list. It may not exist if scanning was disabled.
        val modules = cacheEntry.resolve("required-jdk-modules.txt")
        val requiredJDKModules: SortedSet<String>?
        val requiredOpenPackages: SortedSet<String>?
        if (Files.exists(modules)) {
            // For example, the lines "java.sql" and "java.base/sun.misc" give the modules
            // {java.base, java.sql} and the open packages {java.base/sun.misc}.
            val allRequires = Files.readAllLines(modules).filter { it.isNotBlank() }
            // Parse the list of required modules. Lines may refer to either modules or names of packages
            // that are in the JDK.
            requiredJDKModules = allRequires.map { it.substringBefore('/') }.toSortedSet()
            requiredOpenPackages = allRequires.filter { '/' in it }.toSortedSet()
            Logger.debug { "Loaded JDK modules from $cacheEntry" }
        } else {
            requiredJDKModules = null
            requiredOpenPackages = null
        }

        return JarInfo(cacheEntry, jars, moduleRefs, requiredJDKModules, requiredOpenPackages)
    }

    /**
     * Carries the results of the parallel jdeps scan back to build.
     */
    private class ScanResult(
        // All specs listed by jdeps. May not all have an analysis file associated.
        val allRequiredSpecs: Set<String>,
        // The key is the module name, without any package part.
        val dependencyMap: Map<String, Set<String>>
    )

    /**
     * Runs jdeps once per JAR, and caches each JAR's output under a key built from the JAR's
     * fingerprint hash and the command.
     */
    private fun jdepsScan(toScan: List<Path>): ScanResult {
        Logger.trace { "Scanning ${toScan.size} JARs with jdeps: $toScan" }
        /**
         * Workers add to these collections at the same time. requires is a synchronized set, and
         * dependencyMap is only changed inside synchronized(dependencyMap).
         */
        val requires = Collections.synchronizedSet(HashSet<String>())
        val dependencyMap = HashMap<String, MutableSet<String>>()

        /**
         * The JARs are spread over the scoped pool by parallelForEachWithProgress. Each worker
         * opens its own Shell, so its cd calls do not affect the other workers.
         */
        scopedForkJoinPool(5, "JDeps Worker") {
            parallelForEachWithProgress(toScan, progressTracker, "Scanning with jdeps") { file ->
                Shell(Path.of(".")).use { shell ->
                    try {
                        // Because the content hash is in the key, a changed JAR is scanned again
                        // while an unchanged one reuses its cached jdeps output.
                        val hash = shell.hash(file, "fingerprint")
                        // get runs the block only when this key has no cached entry, and returns
                        // the entry directory either way.
                        val entry = get("# JDeps for ${file.fileName}\nFile hash: $hash\n$jdepsCmd") {
                            val out = shell.temporaryFile("jdeps")

                            // Exit code 1 is accepted as well as 0.
                            Logger.debug { "jdeps $file" }
                            // stderr is thrown away and exit codes 0 and 1 both count as success.
                            // Any other exit code raises SubprocessFailed, which is caught below.
                            shell.run("sh", "-c", jdepsCmd + " ${shell.cmd(file)} 2> /dev/null", stdout = out, exitCodeFn = { listOf(0, 1).contains(it) }) {
                                // The check matches the substring "java.base/jdk.internal.misc"
                                // and reports it through a one-time warning.
                                if ("java.base/jdk.internal.misc" in it) {
                                    // Warn about dependencies on jdk.internal.misc.
                                    PrintUtils.warnOnce("JarInfo ${file.fileName} depends on internal class throwable. This will crash at runtime.\n${shell.read(out)}")
                                }
                            }
                        }
                        // The jdeps output is read from a file named "jdeps" inside the cache
                        // entry. When that file is absent the JAR contributes no specs.
                        shell.cd(entry)
                        // Surrounding whitespace is trimmed so that specs compare equal across
                        // JARs.
                        val gotRequires = if (shell.exists("jdeps"))
                            Files.readAllLines(shell.path("jdeps")).map { it.trim() }
                        else
                            emptyList()
                        Logger.trace { "jdeps output for $file: $gotRequires" }
                        synchronized(dependencyMap) {
                            for (spec in gotRequires) {
                                val module = spec.substringBefore('/')
                                // Specs under this pseudo-module only produce a warning and are
                                // kept out of dependencyMap. The addAll after the loop still puts
                                // every spec into requires.
                                if (module == "JDK removed internal API") {
                                    PrintUtils.warnOnce("Usage of removed internal API. Your app may not run correctly. ${file.fileName} depends on package `${spec.substringAfter('/')}`")
                                    continue
                                }
                                // For example, if foo.jar reports "java.sql", then "foo.jar" is
                                // added to the set for "java.sql".
                                dependencyMap.getOrPut(module) { mutableSetOf() }.add(file.fileName.toString())
                            }
                        }
                        requires.addAll(gotRequires)
                    } catch (e: SubprocessFailed) {
                        PrintUtils.printError("jdeps failed scanning JAR ${file.fileName}", e)
                    }
                }
            }
        }
        return ScanResult(requires, dependencyMap)
    }

    /**
     * Splits the given JARs into explicit modules whose requirements are all explicit or unknown modules (first), and
     * explicit modules that require automatic modules (second). Automatic modules and JARs that can't be read as
     * modules are in neither set.
     */
    private fun calculateModules(jars: List<Path>): Pair<Set<Path>, Set<Path>> {
        // Keyed by module name. When two JARs declare the same name, the later one in the list
        // replaces the earlier one.
        val moduleRefs: MutableMap<String, ModuleReference> = HashMap()
        for (jar in jars) {
            if (!Files.isRegularFile(jar)) continue   // Paranoid.
            // Each call looks at a single JAR, and failures to read it as a module are caught here
            // instead of thrown.
            val findResult = runCatching { ModuleFinder.of(jar).findAll() }
            if (findResult.isFailure) {
                // JARs that can't be parsed as modules are skipped.
                Logger.debug { "Failed to parse ${jar.fileName} as a module path entry:\n${findResult.exceptionOrNull()}" }
                continue
            }
            // A finder over exactly one JAR finds a single module, or it fails earlier.
            val ref = findResult.getOrThrow().single()    // Size must be 1 from magic of ModuleFinder.
            moduleRefs[ref.descriptor().name()] = ref
        }

        val autoModulesRequiringExplicit = HashSet<Path>()
        val actuallyExplicit = HashSet<Path>()
        // Iterates over a copy because moduleRefs.remove runs inside the loop. After a name is
        // removed, later lookups get null for it and treat it as unknown.
        for ((name, ref) in moduleRefs.toMap()) {
            val path = Paths.get(ref.location().get())   // Always present for our ModuleFinder invocations.
            val isAutomatic = ref.descriptor().isAutomatic
            // A requirement is explicit-or-unknown when its name is not among these JARs, such as
            // a JDK module, or when it names an explicit module among them.
            fun isExplicitOrUnknown(req: ModuleReference?) = (req == null || !req.descriptor().isAutomatic)
            // For example, if module a requires b (an automatic JAR here) and java.sql (not here),
            // this list is [b], and a goes into the second set.
            val requires = ref.descriptor().requires().filter { !isExplicitOrUnknown(moduleRefs[it.name()]) }
            if (isAutomatic) {
                Logger.debug {
                    "Requires jdeps: $name automatic module becomes automatic module in JAR without --strip-automatic"
                }
            } else if (requires.isNotEmpty()) {
                Logger.debug {
                    "Requires jdeps: $name explicit module refers to ${requires.map { it.name() }} but those deps are " +
                        "auto modules"
                }
                autoModulesRequiringExplicit.add(path)
                moduleRefs.remove(name)
            } else {
                actuallyExplicit.add(path)
            }
        }
        return Pair(actuallyExplicit, autoModulesRequiringExplicit)
    }

    /**
     * The match is on the end of the entry name and is case-sensitive.
     */
    private fun isSignatureFile(ent: ZipArchiveEntry) =
        ent.name.endsWith(".SF") || ent.name.endsWith(".RSA") || ent.name.endsWith(".DSA")

    /**
     * Each entry is handled by the first branch that matches, so the order of the branches decides
     * the outcome. Extracted native libraries and icudtl.dat are not written into the repacked
     * JAR.
     */
    private fun reprocessAndExtractNatives(jars: List<Path>, jarsDir: Path) {
        processJars(jars, jarsDir) { srcZip, dstZip, srcPath ->
            for (ent in sortZipEntries(srcZip)) {
                // This only warns. The entry still goes through the branches below.
                if (ent.name.contains("jniopenblas") && appConfig.jvm.extractNativeLibraries) {
                    PrintUtils.warnOnce("You appear to be packaging an app that uses JavaCV. It's a good idea to set `app.jvm.extract-native-libraries = false` in your config due to an incompatibility between Conveyor and the JavaCPP library aliasing mechanism. You'll then have to manually sign the libraries inside the JAR. Sorry!")
                }

                // The guess comes from the file extension alone. The real format is checked after
                // extraction.
                val guessedOS = guessOSFromName(ent)
                if (guessedOS != null && appConfig.jvm.extractNativeLibraries) {
                    extractToMachineDir(jarsDir, guessedOS, srcZip, ent, srcPath)
                } else if (ent.name == "icudtl.dat") {
                    // icudtl.dat is always extracted for Windows AMD64, whatever
                    // extract-native-libraries is set to, and the temporary copy is deleted once
                    // it has been copied.
                    val extractedPath = extract(jarsDir, srcZip, ent)
                    copyToMachineDir(jarsDir, Machine.WINDOWS_AMD64, extractedPath, ent.name, srcPath)
                    Files.delete(extractedPath)
                } else if (appConfig.jvm.stripDebugInfo && ent.name.endsWith(".class")) {
                    // The canonical entry gets its name, method, sizes and CRC from the source
                    // entry.
                    val entry = createCanonicalEntry(ent)
                    srcZip.getInputStream(ent).use { inputStream ->
                      try {
                        val classReader = ClassReader(inputStream.readAllBytes())
                        // COMPUTE_MAXS recomputes the maximum stack and local sizes of each method
                        // while the class is rewritten.
                        val classWriter = ClassWriter(ClassWriter.COMPUTE_MAXS)
                        // Instruct the ClassReader to skip debugging info while reading the bytes
                        classReader.accept(classWriter, ClassReader.SKIP_DEBUG)
                        // Get the stripped bytes
                        val strippedBytes: ByteArray = classWriter.toByteArray()
                        dstZip.putArchiveEntry(entry)
                        dstZip.write(strippedBytes)
                        dstZip.closeArchiveEntry()
                        Logger.trace { "Stripped ${ent.name}" }
                      } catch (e: Exception) {
                        Logger.error(e, "Error whilst processing ${ent.name}")
                        PrintUtils.warnOnce("Failed to strip debug info from class files (app.jvm.strip-debug-info = true): ${e.message}")
                        // If stripping fails, the original compressed bytes are copied unchanged.
                        // Those bytes match the size and CRC fields the canonical entry took from
                        // the source.
                        srcZip.getRawInputStream(ent).use { src -> dstZip.addRawArchiveEntry(entry, src) }
                      }
                    }
                    // Strip all digests because we changed the data: they'll be invalid now.
                } else if (appConfig.jvm.stripDebugInfo && ent.name.startsWith("META-INF/") &&
                    (isSignatureFile(ent) || ent.name == "META-INF/INDEX.LIST")) {
                    // Signature files and INDEX.LIST are dropped only while debug stripping is on,
                    // because the changed class files no longer match them.
                    Logger.debug("Stripping ${ent.name} from ${srcPath.fileName} as it is invalidated by changed class files and debug info stripping is active.")
                } else {
                    val entry = createCanonicalEntry(ent)
                    // A raw copy keeps the compressed data as it is, with no recompression, and
                    // only the entry metadata is made canonical.
                    srcZip.getRawInputStream(ent).use { src -> dstZip.addRawArchiveEntry(entry, src) }
                }
            }
        }
    }

    /**
     * Copies one native library into each machine directory that matches its real format and
     * architectures. The temporary extracted file is deleted in finally on every path, including
     * the early returns.
     */
    private fun extractToMachineDir(cacheEntry: Path, guessedOS: OperatingSystem, srcZip: ZipFile, ent: ZipArchiveEntry, srcPath: Path) {
        val extractedPath = extract(cacheEntry, srcZip, ent)
        try {
            // Some libraries ship for Linux both glibc and musl varieties. Only glibc is supported, so filter
            // the others out.
            if (guessedOS == OperatingSystems.Linux) {
                // probeContentType may return null when no detector recognises the file. Null
                // differs from "application/x-elf", so such entries are skipped as non-ELF.
                val mimeType = Files.probeContentType(extractedPath)
                if (mimeType != "application/x-elf") {
                    Logger.debug { "${ent.name} is not an ELF binary, skipping" }
                    return
                } else {
                    // Only the "linux" flavour is kept. Other flavours, such as musl builds, are
                    // skipped.
                    val flavor = unixFlavorFromELF(extractedPath)
                    if (flavor != "linux") {
                        Logger.debug { "${ent.name} is not for glibc (flavour = $flavor), skipping " }
                        return
                    }
                }
            }

            // Mach-O files can hold several architectures, so macOS may give more than one, and
            // the library is then copied once for each.
            val archs = when (guessedOS) {
                OperatingSystems.Linux -> setOf(cpuArchitectureFromELF(extractedPath))
                OperatingSystems.macOS -> cpuArchitecturesFromMachO(extractedPath)
                OperatingSystems.Windows -> setOf(cpuArchitectureFromPE(extractedPath))
                else -> {
                    PrintUtils.printWarning("Stripping ${ent.name} from JAR because the format isn't recognized.")
                    return
                }
            }

            val errStr = "${ent.name}: Unrecognized CPU architecture"
            // The check only fires when the set is exactly {UNKNOWN}. Linux entries are logged at
            // debug level, while other systems print a warning, and nothing is copied in either
            // case.
            if (archs.singleOrNull() == CPUArchitectures.UNKNOWN) {
                return when (guessedOS) {
                    OperatingSystems.Linux -> Logger.debug { errStr }
                    else -> PrintUtils.printWarning(errStr)
                }
            }

            // For example, a universal dylib reporting two CPUs is copied into two machine
            // directories.
            for (cpu in archs) {
                val machine = Machine.of(guessedOS, cpu)
                Logger.debug { "Copying ${ent.name} for $machine" }
                copyToMachineDir(cacheEntry, machine, extractedPath, ent.name, srcPath)
            }
        } finally {
            Files.deleteIfExists(extractedPath)
        }
    }

    @OptIn(ExperimentalUnsignedTypes::class)
    private fun extract(cacheEntry: Path, srcZip: ZipFile, ent: ZipArchiveEntry): Path {
        // A random prefix keeps parallel workers apart when same-named entries are extracted into
        // the shared jars directory.
        val rng = Random.nextULong().toString()
        // Only the last part of the entry name is used, so directories inside the JAR are not
        // recreated.
        val entPath = Paths.get(ent.name)
        val extractedPath = cacheEntry.resolve("tmp-${rng}-${entPath.fileName}")
        Files.newOutputStream(extractedPath).use { outputStream ->
            srcZip.getInputStream(ent).use { inputStream ->
                inputStream.transferTo(outputStream)
            }
        }
        return extractedPath
    }

    /**
     * Synchronized because processJars calls this from parallel workers. Checking the path,
     * copying the file and updating nativesToSourceJars must happen together.
     */
    @Synchronized
    private fun copyToMachineDir(cacheEntry: Path, machineWithArch: Machine, file: Path, name: String, srcPath: Path) {
        val outPath = nativeLibsDir(cacheEntry).resolve(machineWithArch.toString())
        Files.createDirectories(outPath)
        // Files from different JAR paths that end in the same name, such as a/libfoo.so and
        // b/libfoo.so for the same machine, collide here. The first one copied is kept and later
        // ones only produce a warning.
        val wantedPath = outPath.resolve(name.split('/').last())
        if (wantedPath.exists()) {
            val originalSource = nativesToSourceJars[wantedPath.fileName.toString()]
            val originalSourceString = originalSource?.fileName?.toString()
            PrintUtils.warnOnce("Duplicate native libraries. ${wantedPath.fileName} in ${srcPath.fileName} for $machineWithArch was also in $originalSourceString")
        } else {
            Files.copy(file, wantedPath)
            nativesToSourceJars[wantedPath.fileName.toString()] = srcPath
        }
    }

    /**
     * Checks run in order on the lowercased name, so ".DLL" matches too. The ".so." test also
     * catches versioned names such as libfoo.so.1.
     */
    private fun guessOSFromName(ent: ZipArchiveEntry): OperatingSystem? {
        val name = ent.name.lowercase(Locale.ROOT)
        return when {
            name.endsWith(".dll") -> OperatingSystems.Windows
            name.endsWith(".dylib") || name.endsWith(".jnilib") -> OperatingSystems.macOS
            name.contains(".so.") || name.endsWith(".so") -> OperatingSystems.Linux
            else -> null
        }
    }

    /**
     * Fixed timestamps and a fixed mode keep the output independent of the source metadata, so the
     * same inputs give the same repacked JAR.
     */
    private fun createCanonicalEntry(ent: ZipArchiveEntry): ZipArchiveEntry {
        val entry = ZipArchiveEntry(ent.name)
        entry.lastModifiedTime = FileTime.fromMillis(0)
        entry.creationTime = FileTime.fromMillis(0)
        entry.unixMode = 33188
        if (ent.isUnixSymlink)
            entry.unixMode = entry.unixMode or 40960
        else
            entry.externalAttributes = entry.externalAttributes or 0x80000000L
        // The method, sizes and CRC are copied so that addRawArchiveEntry can write the source's
        // compressed bytes without recomputing anything.
        entry.method = ent.method
        entry.size = ent.size
        entry.compressedSize = ent.compressedSize
        entry.crc = ent.crc
        return entry
    }

    /**
     * Repacks the JARs in parallel. Each JAR is written to cacheEntry plus its relative path and
     * handed to process together with its open source zip.
     */
    private fun processJars(jars: List<Path>, cacheEntry: Path,
                            process: (ZipFile, ZipArchiveOutputStream, Path) -> Unit) {
        parallelForEachWithProgress(jars, progressTracker, "Repacking JARs") { jar ->
            check(!jar.isAbsolute)
            Logger.trace { "Processing $jar" }
            val newJarPath = cacheEntry.resolve(jar)
            // Two inputs must not map to the same output, and no leftover file may already be
            // there.
            check(!newJarPath.exists())
            Files.createDirectories(newJarPath.parent)
            ZipArchiveOutputStream(newJarPath).use { dstZip ->
                val srcPath = baseInputs.result.resolve(jar)
                Files.newByteChannel(srcPath).use { channel ->
                    ZipFile(channel).use { srcZip ->
                        process(srcZip, dstZip, jar)
                    }
                }
            }
        }
    }

    /**
     * Returns the entries of the zip file in a stable order, so that repacked JARs come out the same from the same
     * inputs.
     */
    private fun sortZipEntries(srcZip: ZipFile): List<ZipArchiveEntry> {
        // Entries are sorted with the zipEntryOrder comparator, so the output order does not
        // depend on how entries are stored in the source zip.
        return srcZip.entries.toList().sortedWith(::zipEntryOrder)
    }
}
