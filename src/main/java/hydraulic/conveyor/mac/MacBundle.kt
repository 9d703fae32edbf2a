/*
 * Models a macOS application or framework bundle on disk and builds the CodeResources seal that
 * lists its files. Construction finds the content root, following the Versions/Current link for
 * frameworks, and reads the required Info.plist keys with a regex. The bundle tree is walked only
 * when scanResults is first used. applyRulesForPath picks each relative path's FileMode from the
 * rules2 section of a bundled CodeResources.conf. generateCodeResources seals each nested bundle
 * with the cdhash and common name stored through codeDirectoryHashes and commonName, so those must
 * already be set on every nested bundle.
 */
package hydraulic.conveyor.mac

import com.typesafe.config.ConfigFactory
import com.typesafe.config.ConfigObject
import com.typesafe.config.ConfigValueFactory
import com.typesafe.config.ConfigValueType

import dev.hydraulic.types.machines.CPUArchitecture
import dev.hydraulic.types.machines.CPUArchitectures

import hydraulic.factory.tasks.Gettable
import hydraulic.shell.Shell

import java.nio.ByteBuffer
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.Paths
import java.util.Base64

import kotlin.io.path.createDirectories
import kotlin.io.path.deleteIfExists
import kotlin.io.path.div
import kotlin.io.path.exists
import kotlin.io.path.fileSize
import kotlin.io.path.inputStream
import kotlin.io.path.isDirectory
import kotlin.io.path.isReadable
import kotlin.io.path.isRegularFile
import kotlin.io.path.readSymbolicLink
import kotlin.io.path.readText
import kotlin.io.path.relativeTo
import kotlin.io.path.writeText

import org.bouncycastle.util.encoders.Hex
import org.tinylog.kotlin.Logger

/**
 * Delegating Path to directory lets a bundle be passed wherever a Path is expected. Property
 * initializers run in declaration order, so infoPList must stay above the keys extracted from it.
 */
class MacBundle(val directory: Path, val type: Type) : Gettable, Path by directory {
    enum class Type(val plistLocation: String) {
        App("Contents/Info.plist"), Framework("Versions/Current/Resources/Info.plist")
    }

    /**
     * Thrown when a required Info.plist key has no non-empty string value.
     */
    class BadInfoPList(message: String) : IllegalArgumentException("Could not parse Info.plist: $message")

    // Content root is the directory containing Resources/Frameworks etc. For frameworks this is the Versions/Current/
    // subdirectory, after resolving the symlink
    val contentRoot = when (type) {
        Type.App -> directory / "Contents"
        /**
         * readSymbolicLink returns the link's own target, e.g. Current -> A gives Versions/A; an
         * absolute target would be returned unchanged by the div operator.
         */
        Type.Framework -> directory / "Versions" / Files.readSymbolicLink(directory / "Versions" / "Current")
    }
    private val binaryPath = when (type) {
        Type.App -> contentRoot / "MacOS"
        Type.Framework -> contentRoot
    }

    // Info.plist
    private val infoPath = (directory / type.plistLocation).also {
        // A missing or unreadable plist fails construction here with IllegalStateException, before
        // any key lookup.
        check(it.isRegularFile() && it.isReadable())
    }
    val infoPList = infoPath.readText()
    private val bundleName: String = extractInfoKeyOrThrow("CFBundleName")
    val bundleID: String = extractInfoKeyOrThrow("CFBundleIdentifier")
    /**
     * Falls back to CFBundleName, e.g. name Foo with no CFBundleExecutable gives
     * Contents/MacOS/Foo for an app.
     */
    val exe: Path = binaryPath / (extractInfoKey("CFBundleExecutable") ?: bundleName)
    val displayName: String = extractInfoKey("CFBundleDisplayName") ?: bundleName

    // CodeResources
    private val codeResourcesPath = contentRoot / "_CodeSignature" / "CodeResources"

    // cache
    val scanResults by lazy { ScanResults() }

    // The path with forward slashes on every platform.
    internal val Path.asUNIX: String get() = toString().replace('\\', '/')

    /**
     * The key is placed into the pattern unescaped, so it must be free of regex metacharacters;
     * \s+ already spans the newline between the key and string elements.
     */
    private fun plistStringRegex(key: String) = Regex("<key>$key</key>\\s+<string>([^<]+)</string>", RegexOption.MULTILINE)

    /**
     * Returns the first match's captured text, e.g. <key>CFBundleName</key> then
     * <string>Foo</string> gives Foo; an empty string element or a non-string value yields null.
     */
    private fun extractInfoKey(key: String): String? =
        plistStringRegex(key).find(infoPList)?.groupValues?.get(1)

    private fun extractInfoKeyOrThrow(key: String): String =
        extractInfoKey(key) ?: throw BadInfoPList("$key not found in $infoPath")

    // Nested classes

    inner class ScanResults {
        /** List of frameworks, helpers etc that are bundles themselves. */
        val nestedBundles: List<MacBundle>

        val machOFiles: List<Path>

        /**
         * Files in this bundle, with paths relative to the content root (i.e. Frameworks/Blah.framework), and how
         * each of them is sealed.
         */
        val resources = HashMap<Path, FileMode>()

        // Runs once per MacBundle, on first access to the lazy scanResults.
        init {
            Logger.debug("Scanning $directory ($bundleID)")

            val nestedBundles = ArrayList<MacBundle>()
            val machOFiles = ArrayList<Path>()

            // An empty option set leaves symbolic links unfollowed, and Integer.MAX_VALUE sets no
            // depth limit; the two local lists become visible only through the read-only vals
            // after the walk returns.
            Files.walkFileTree(contentRoot, emptySet(), Integer.MAX_VALUE, MacBundleScanResultsClosure(this@MacBundle, nestedBundles, this, machOFiles))

            this.nestedBundles = nestedBundles
            this.machOFiles = machOFiles

            // Runs after the walk so it works on the complete resources map.
            filterResources()
        }

        // Reads the first four bytes as a big-endian int, ByteBuffer's default order, and compares
        // them with six magic values; files under four bytes are rejected without being opened.
        internal fun hasMachOHeader(file: Path): Boolean {
            if (file.fileSize() < 4)
                return false
            val buf = file.inputStream().use { it.readNBytes(4) }
            val magic = ByteBuffer.wrap(buf).asIntBuffer().get()
            return when (magic) {
                // Byte-swapped magic numbers
                0xcffaedfe.toInt(), 0xbebafeca.toInt(), 0xcefaedfe.toInt() -> true
                // Big-endian magic numbers
                0xcafebabe.toInt(), 0xfeedface.toInt(), 0xfeedfacf.toInt() -> true
                else -> false
            }
        }

        private fun filterResources() {
            // The manifest being generated is written to _CodeSignature/CodeResources, so neither
            // it nor its directory can list itself.
            resources.remove(Paths.get("_CodeSignature/CodeResources"))
            resources.remove(Paths.get("_CodeSignature"))

            // Select children of an OPTIONAL matched directory, to make them optional as well.
            val optionalPaths = resources.filterValues { it == FileMode.OPTIONAL }.keys

            for (path in resources.keys) {
                // Path.startsWith compares whole name components: if Resources/Opt is OPTIONAL,
                // Resources/Opt/a.txt becomes OPTIONAL but Resources/Optx does not.
                if (optionalPaths.any { path.startsWith(it) })
                    resources[path] = FileMode.OPTIONAL
            }

            // Remove the main binary from the resources.
            if (type == Type.Framework) {
                // A framework's binary is keyed by the directory name without its extension, e.g.
                // Foo.framework removes the entry Foo.
                resources.remove(Paths.get(directory.fileName.asUNIX.removeSuffix(".framework")))
            } else {
                resources.remove(Path.of("MacOS") / exe.fileName)
            }

            // Skip directories (because UNIX has no equivalent to them) unless they contain an Apple bundle.
            val filtered = LinkedHashMap<Path, FileMode>()
            for ((path, mode) in resources) {
                if ((contentRoot / path).isDirectory() && mode != FileMode.NESTED)
                    continue
                filtered[path] = mode
            }
        }

        // Considers every rules2 pattern found anywhere in the slash-separated path, since
        // containsMatchIn is unanchored. The highest weight wins, ties go to the earliest in
        // iteration order, and non-object rules count as 0. An object rule without weight makes
        // getNumber throw.
        internal fun applyRulesForPath(subdirOfContentRoot: Path, absolutePath: Path): Pair<Path, FileMode> {
            // rules2 in CodeResources.conf
            val matches = (rules.filterKeys { it.containsMatchIn(subdirOfContentRoot.asUNIX) }).toList()
            Logger.trace(MacBundleScanResultsApplyRulesForPathClosure(subdirOfContentRoot, matches))
            val bestMatch = matches.maxByOrNull {
                if (it.second.valueType() == ConfigValueType.OBJECT) (it.second as ConfigObject).toConfig().getNumber("weight").toInt() else 0
            }

            // Returns a part of the rule from rules2 in CodeResources.conf
            val rule = bestMatch?.second
            // A non-object rule value, such as a bare true, reaches the outer else and gives
            // NORMAL.
            val mode = when {
                rule == null -> FileMode.OMIT
                rule.valueType() == ConfigValueType.OBJECT -> {
                    val ruleC = (rule as ConfigObject).toConfig()
                    // Order decides: omit beats the rest, and a rule with both nested and optional
                    // gives NESTED for a directory but OPTIONAL for a file.
                    when {
                        // normal is assumed by default
                        ruleC.hasPath("omit") -> FileMode.OMIT
                        ruleC.hasPath("nested") && absolutePath.isDirectory() -> FileMode.NESTED
                        ruleC.hasPath("optional") -> FileMode.OPTIONAL
                        else -> FileMode.NORMAL
                    }
                }
                else -> FileMode.NORMAL
            }
            return subdirOfContentRoot to mode
        }
    }

    enum class FileMode {
        NORMAL,             ///< present in the signed manifest
        OPTIONAL,           ///< present in the manifest only if adequate privileges can be proven
        NESTED,             ///< processed by the system
        OMIT,               ///< not present in any form
        SYMLINK             ///< present in the signed manifest, but not to be examined;
    }

    /**
     * Each get or set opens a new Shell. Get returns only architectures whose attribute is
     * present, so the map can be empty. Set writes only the supplied keys and leaves the attribute
     * of any absent key untouched.
     */
    var codeDirectoryHashes: Map<CPUArchitecture, String>
        get() = Shell(directory).use { shell ->
            HashMap<CPUArchitecture, String>().apply {
                shell.xattr(shell.dir(), "cdhash.amd64")?.let { put(CPUArchitectures.AMD64, it) }
                shell.xattr(shell.dir(), "cdhash.aarch64")?.let { put(CPUArchitectures.AARCH64, it) }
            }
        }
        set(hashes) = Shell(directory).use {  shell ->
            hashes[CPUArchitectures.AMD64]?.let { shell.xattr(shell.dir(), "cdhash.amd64", it) }
            hashes[CPUArchitectures.AARCH64]?.let { shell.xattr(shell.dir(), "cdhash.aarch64", it) }
        }

    var commonName: String?
        get() = Shell(directory).use { shell -> shell.xattr(shell.dir(), "cn") }
        set(name) = Shell(directory).use { shell -> shell.xattr(shell.dir(), "cn", name) }

    /**
     * Setting null deletes the file; setting text first creates _CodeSignature when needed.
     */
    var codeResources: String?
        get() = if (codeResourcesPath.exists()) codeResourcesPath.readText() else null
        set(text) {
            if (text != null) {
                codeResourcesPath.parent.createDirectories()
                codeResourcesPath.writeText(text)
            } else {
                codeResourcesPath.deleteIfExists()
            }
        }

    /**
     * The first call scans the bundle. A nested bundle without cdhashes or a common name stops
     * generation with an exception. A null selfSignedCertSHA1 selects the Apple-anchored
     * requirement.
     */
    fun generateCodeResources(selfSignedCertSHA1: String?): String {
        // files skips symlinks and holds only a SHA-1 per path, written as data: followed by the
        // Base64 digest.
        val filesSection = scanResults.resources
            .filter { (_, mode) -> mode != MacBundle.FileMode.SYMLINK }
            .map { (path, _) ->
                path.asUNIX to ConfigValueFactory.fromAnyRef("data:" + Base64.getEncoder().encodeToString((contentRoot / path).digestToByteArray("SHA-1")))
            }.toMap()

        // Kept mutable so nested bundle seals can replace scanned entries below.
        val files2Section = scanResults.resources.map { (path, mode) ->
            path.asUNIX to when {
                mode == FileMode.SYMLINK -> {
                    ConfigFactory.empty().withValue(
                        "symlink",
                        ConfigValueFactory.fromAnyRef((contentRoot / path).readSymbolicLink().asUNIX)
                    )
                }
                else -> {
                    var config = ConfigFactory.empty()
                        .withValue("hash", ConfigValueFactory.fromAnyRef("data:" + Base64.getEncoder().encodeToString((contentRoot / path).digestToByteArray("SHA-1"))))
                        .withValue("hash2", ConfigValueFactory.fromAnyRef("data:" + Base64.getEncoder().encodeToString((contentRoot / path).digestToByteArray("SHA-256"))))
                    if (mode == FileMode.OPTIONAL)
                        config = config.withValue("optional", ConfigValueFactory.fromAnyRef(true))
                    config
                }
            }.root()
        }.toMap().toMutableMap()

        scanResults.nestedBundles.forEach { nested ->
            check(nested.codeDirectoryHashes.isNotEmpty()) { "${nested.bundleID} has no cdhashes"}
            // Prefers AMD64, otherwise the first HashMap entry, e.g. an AArch64-only bundle uses
            // its AArch64 hash; each codeDirectoryHashes read opens a fresh Shell.
            val cdHash = nested.codeDirectoryHashes[CPUArchitectures.AMD64] ?: nested.codeDirectoryHashes.entries.first().value

            val cn = nested.commonName ?: throw IllegalStateException("Nested bundle doesn't have a stored .certcn file")
            // The Apple branch pins the stored common name in the leaf certificate; the other pins
            // the whole leaf certificate by its SHA-1.
            val req = if (selfSignedCertSHA1 == null) {
                // Requires an Apple issued certificate with the stored common name.
                "anchor apple generic and certificate leaf[subject.CN] = \"$cn\" and ((certificate 1[field.1.2.840.113635.100.6.2.6] /* exists */ and certificate leaf[field.1.2.840.113635.100.6.1.13] /* exists */) or (certificate 1[field.1.2.840.113635.100.6.2.1] /* exists */))"
            } else
                "certificate leaf = H\"$selfSignedCertSHA1\""

            val completeRequirement = "identifier \"${nested.bundleID}\" and $req"
            Logger.trace(MacBundleGenerateCodeResourcesClosure2(completeRequirement))

            // e.g. Contents/Frameworks/Foo.framework becomes Frameworks/Foo.framework; relativeTo
            // needs both paths absolute or both relative.
            val relPath = nested.directory.relativeTo(contentRoot)

            files2Section[relPath.asUNIX] = configForSeal(cdHash, completeRequirement)
        }

        // withFallback adds every key of CodeResources.conf that files and files2 do not already
        // set.
        val config = ConfigValueFactory.fromMap(
            mapOf(
                "files" to ConfigValueFactory.fromMap(filesSection),
                "files2" to ConfigValueFactory.fromMap(files2Section)
            )
        ).withFallback(rulesConfig)

        return config.asApplePList(4)
    }

    /**
     * cdHash must be even-length hex or Hex.decodeStrict throws; the bytes are re-encoded as data:
     * plus Base64.
     */
    private fun configForSeal(cdHash: String, requirement: String): ConfigObject {
        return ConfigFactory.empty().withValue(
            "cdhash",
            ConfigValueFactory.fromAnyRef("data:" + Base64.getEncoder().encodeToString(Hex.decodeStrict(cdHash)))
        ).withValue(
            "requirement",
            ConfigValueFactory.fromAnyRef(requirement)
        ).root()
    }

    companion object {
        private val rulesConfig = ConfigFactory.parseResources("hydraulic/conveyor/mac/CodeResources.conf")
        /**
         * Each key is compiled as a Regex, so invalid pattern syntax fails companion
         * initialization.
         */
        private val rules = rulesConfig.getObject("rules2").map { Regex(it.key) to it.value }.toMap()
        internal val locationsForNestedBundles = setOf("Frameworks", "XPCServices", "PlugIns", "Helpers", "Library/LoginItems", "Library/LaunchServices")

        fun fromOrNull(directory: Path): MacBundle? {
            // The framework test comes first, so a directory holding both layouts counts as a
            // framework; exists() follows links, so a dangling Current link fails it.
            val type = if ((directory / "Versions" / "Current").exists()) {
                Type.Framework
            } else if ((directory / "Contents" / "MacOS").exists()) {
                Type.App
            } else
                return null
            // Construction can still throw when Info.plist is missing or lacks CFBundleName or
            // CFBundleIdentifier.
            return MacBundle(directory, type)
        }

        fun from(directory: Path): MacBundle {
            // Making the path absolute first makes contentRoot and the paths derived from it
            // absolute.
            return fromOrNull(directory.toAbsolutePath()) ?: throw IllegalArgumentException("Not a bundle: $directory")
        }
    }

    override val pathToGet: Path get() = directory

    override fun toString() = "$type bundle at $directory ($bundleID)"
}
