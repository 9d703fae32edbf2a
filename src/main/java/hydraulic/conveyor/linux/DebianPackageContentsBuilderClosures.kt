/*
 * Small function objects used while building a Debian package's contents: a filter for regular
 * files, a mapper that makes conffiles paths absolute, a length comparator, and suppliers that
 * build dependency log messages only when invoked.
 */
package hydraulic.conveyor.linux

import java.nio.file.Files
import java.nio.file.Path
import java.util.function.Predicate

internal object DebianPackageContentsBuilderWriteConfFilesConfigurationFilesListClosure1x1 : Predicate<Path> {
    override fun test(path: Path) = Files.isRegularFile(path)
}

// conffiles entries are absolute paths.
internal object DebianPackageContentsBuilderWriteConfFilesClosure : (String) -> CharSequence {
    /**
     * "etc/app.conf" becomes "/etc/app.conf".
     */
    override fun invoke(path: String) = "/$path"
}

internal class DebianPackageContentsBuilderCalculateDependenciesClosure(private val allDependencies: Map<String, List<String>>) : () -> String {
    /**
     * Writes one entry per line under a heading, taking each entry's text from the transform
     * object.
     */
    override fun invoke() = "Library dependencies:\n" + allDependencies.entries.joinToString("\n", transform = DebianPackageContentsBuilderCalculateDependenciesClosure1x1)
}

internal class DebianPackageContentsBuilderCalculateDependenciesLambdaInlinedSortedByClosure14x1<T : CharSequence> : Comparator<T> {
    /**
     * Shorter strings sort first, and strings of equal length compare as equal.
     */
    override fun compare(a: T, b: T) = a.length.compareTo(b.length)
}

internal class DebianPackageContentsBuilderCalculateDependenciesFileNamesToShortestPathsClosure1x1(private val paths: List<String>) : () -> String {
    override fun invoke() = "Several paths for one library, picking the shortest: ${paths.joinToString()}"
}

internal class DebianPackageContentsBuilderCalculateDependenciesClosure2(private val filenameToShortestPath: Map<String, String>) : () -> String {
    override fun invoke() = "Library files found in the index: $filenameToShortestPath"
}

// A Contents index location is section/package.
internal object DebianPackageContentsBuilderCalculateDependenciesFileNamesToPackagesClosure1x1 : (String) -> CharSequence {
    /**
     * "libs/libc6" gives "libc6", and a location without a slash comes back whole.
     */
    override fun invoke(location: String) = location.substringAfterLast('/')
}

internal class DebianPackageContentsBuilderCalculateDependenciesClosure3(private val packages: Set<String>) : () -> String {
    override fun invoke() = "Package dependencies: $packages"
}
